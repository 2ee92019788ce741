package com.veldevan.aftermarket.models;

import java.io.Serializable;

/**
 * Generic serializable wrapper for an array of items and a count; nothing ties Count to
 * Data.length.
 */
public class EntityList<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	public int Count;
	public T[] Data;
}
