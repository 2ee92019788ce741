/*
 * Extends ResultList with an average and a driving summary.
 */
package com.veldevan.aftermarket.models;

public class ScoreList<T> extends ResultList<T> {
    public float Average;
    public DrivingSummary Statistics;
}
