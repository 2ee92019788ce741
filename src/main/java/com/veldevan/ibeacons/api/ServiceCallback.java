/*
 * Single-method callback that receives one asynchronous call's result.
 */
package com.veldevan.ibeacons.api;

public interface ServiceCallback<T> {
    void onResult(T result);
}
