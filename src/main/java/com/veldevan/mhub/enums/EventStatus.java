package com.veldevan.mhub.enums;

/**
 * Stored as ENUM_INTEGER (ordinal): NEW must stay first, it is the default 0 of Trip.status.
 */
public enum EventStatus {
    NEW,
    PENDING,
    SENDING,
    DELIVERED,
    FAILED_TO_SEND
}
