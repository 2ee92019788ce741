package com.veldevan.aftermarket.apiclient;

/**
 * What RestClient reads from a successful body: JSON and TOKEN as text, BITMAP decoded, NONE
 * nothing.
 */
public enum ReturnType {
    JSON,
    TOKEN,
    BITMAP,
    NONE
}
