/*
 * Lists the two kinds of service job item: Part and Work.
 */
package com.veldevan.aftermarket.models;

public enum ServiceJobItemType {
    Part,
    Work,
}
