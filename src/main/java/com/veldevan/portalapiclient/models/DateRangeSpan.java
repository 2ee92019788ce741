package com.veldevan.portalapiclient.models;

/**
 * Sent by name; the constants of the legacy client's DrivingSummary.Span.
 */
public enum DateRangeSpan {
    Day, Week, Month, Quarter, HalfYear, Year, LastDays, Custom
}
