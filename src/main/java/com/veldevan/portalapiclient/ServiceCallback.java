/*
 * Callback that receives one result of type T from a service call.
 */
package com.veldevan.portalapiclient;

public interface ServiceCallback<T> {
    void onResult(T result);
}
