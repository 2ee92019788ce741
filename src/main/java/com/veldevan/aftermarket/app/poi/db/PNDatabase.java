/*
 * Keeps one process-wide database stored in place_notifications.db and exposes DAOs for locations,
 * rules, time ranges and the combined views. getInstance is the way to obtain it, and
 * PNDatabase_Impl supplies the DAO getters. replaceRule chains the rule and time-range DAOs to
 * move a rule to a new id.
 */
package com.veldevan.aftermarket.app.poi.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.veldevan.aftermarket.app.poi.db.daos.PNLocationDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNLocationWithRulesDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNRuleFullSetDao;
import com.veldevan.aftermarket.app.poi.db.daos.PNTimeRangeDao;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet;

/**
 * The places, place rules and their time ranges (place notifications).
 */
public abstract class PNDatabase extends RoomDatabase {

    private static final String DB_NAME = "place_notifications.db";
    private static PNDatabase sInstance;

    /**
     * synchronized, so concurrent first calls build only one instance; later calls ignore their
     * context, and the application context keeps the database from holding an activity.
     */
    public static synchronized PNDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = Room.databaseBuilder(context.getApplicationContext(), PNDatabase.class, DB_NAME)
                    .build();
        }
        return sInstance;
    }

    public abstract PNLocationDao getLocationDao();

    public abstract PNRuleDao getRuleDao();

    public abstract PNTimeRangeDao getTimeRangeDao();

    public abstract PNRuleFullSetDao getRuleFullSetDao();

    public abstract PNLocationWithRulesDao getLocationWithRulesDao();

    /**
     * The portal gave the rule a new id: the rule and its time ranges are stored again under it,
     * in one transaction.
     */
    public void replaceRule(final PNRuleFullSet rule, final Long newId) {
        // All steps share one transaction, so a failure anywhere rolls back the deletes too.
        runInTransaction(new Runnable() {
            @Override
            public void run() {
                // Runs while rule.rule.id still holds the old id, before the same object is
                // re-keyed below.
                getRuleDao().delete(rule.rule);
                getTimeRangeDao().delete(rule.timeRanges.toArray(new PNTimeRange[0]));
                rule.rule.id = newId;
                getRuleDao().insert(new PNRule[]{rule.rule});
                for (PNTimeRange timeRange : rule.timeRanges) {
                    // Each time range loses its old row id and is linked to the new rule id; the
                    // caller's PNRuleFullSet is changed in place.
                    timeRange.id = 0;
                    timeRange.ruleId = newId;
                }
                getTimeRangeDao().insert(rule.timeRanges.toArray(new PNTimeRange[0]));
            }
        });
    }
}
