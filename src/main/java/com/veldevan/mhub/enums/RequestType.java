package com.veldevan.mhub.enums;

/**
 * Kind of MOT check; stored as ENUM_INTEGER (ordinal).
 */
public enum RequestType {
    WaterAndRailway,
    Aircraft,
    Stop
}
