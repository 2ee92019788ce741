/*
 * Carries an error code, an error message and an array of items of type T.
 */
package com.veldevan.aftermarket.models;

public class ResultList<T> {
    public String ErrorCode;
    public String ErrorMessage;
    public T[] Items;
}
