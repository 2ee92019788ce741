/*
 * Pairs a notification value with its name, both package-private.
 */
package com.veldevan.aftermarket.models;

public class NotificationField {
    String Value;
    String Name;
}
