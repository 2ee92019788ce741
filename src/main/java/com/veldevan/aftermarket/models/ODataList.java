/*
 * Wraps an array of items of type T in a value field.
 */
package com.veldevan.aftermarket.models;

public class ODataList<T> {
    public T[] value;
}
