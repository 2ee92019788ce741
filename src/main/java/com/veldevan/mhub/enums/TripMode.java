package com.veldevan.mhub.enums;

/**
 * Stored as ENUM_INTEGER (ordinal).
 */
public enum TripMode {
    Active,
    Passive
}
