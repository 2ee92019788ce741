package com.veldevan.portalapiclient.models;

/**
 * The same JSON as the legacy client's ScoreListItem, read through getters.
 */
public class ScoreListItem extends com.veldevan.aftermarket.models.ScoreListItem {


    public float getScore() {
        return Score;
    }

    /**
     * The ISO text of the start, e.g. "2026-12-01T00:00:00.000+01:00"; null without one.
     */
    public String getStartDate() {
        return StartDate == null ? null : StartDate.toString();
    }
}
