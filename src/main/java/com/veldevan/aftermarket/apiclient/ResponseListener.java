package com.veldevan.aftermarket.apiclient;

public interface ResponseListener {
    void responseReceived(ServiceResponse response);
}
