/*
 * Data holder with a single public string buffer.
 */
package com.veldevan.aftermarket.models;

public class FileStream {

	public String _buffer;
}
