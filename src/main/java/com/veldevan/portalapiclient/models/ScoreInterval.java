package com.veldevan.portalapiclient.models;

/**
 * Sent by name; the constants of the legacy client's ScoreListItem.Interval.
 */
public enum ScoreInterval {
    Daily,
    Weekly,
    Monthly,
    None,
}
