/*
 * Holds one score with its start date and a string. Interval names Daily, Weekly, Monthly and
 * None.
 */
package com.veldevan.aftermarket.models;

import org.joda.time.DateTime;

public class ScoreListItem {
    public float Score;
    public DateTime StartDate;
    public String dt;

    public enum Interval {
        Daily,
        Weekly,
        Monthly,
        None,
    }
}
