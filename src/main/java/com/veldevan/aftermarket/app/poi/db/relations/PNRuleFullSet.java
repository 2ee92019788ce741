/*
 * Bundles one rule with its primary and secondary locations and its time ranges, and answers
 * timing questions from them. The location getters return the first list entry, or null when the
 * list is empty. isActiveNow checks the enabled flag and the rule id, then tests the current
 * weekday and second of day against each time range. getNextStartTime and getNextEndTime return
 * the earliest upcoming start or end instant over all ranges, in epoch milliseconds, or -1 when
 * there are no ranges.
 */
package com.veldevan.aftermarket.app.poi.db.relations;

import com.veldevan.aftermarket.app.poi.Rule;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class PNRuleFullSet {
    public PNRule rule;
    public List<PNLocation> primaryLocations;
    public List<PNLocation> secondaryLocations;
    public List<PNTimeRange> timeRanges;

    public PNLocation getPrimaryLocation() {
        // Only an empty list is handled; the list itself must be non-null.
        if (this.primaryLocations.size() == 0) {
            return null;
        }
        return this.primaryLocations.get(0);
    }

    public PNLocation getSecondaryLocation() {
        if (this.secondaryLocations.size() == 0) {
            return null;
        }
        return this.secondaryLocations.get(0);
    }

    public boolean isActiveNow() {
        if (!this.rule.enabled) {
            return false;
        }
        // Rules with these two ids count as active whenever they are enabled, whatever their time
        // ranges.
        if (this.rule.ruleId == Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId() ||
                this.rule.ruleId == Rule.NOTIFY_WHEN_LEAVING.getRuleEnumId()) {
            return true;
        }

        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        // Seconds since local midnight, e.g. 14:30:15 gives 14*3600 + 30*60 + 15 = 52215.
        int seconds = calendar.get(Calendar.HOUR_OF_DAY) * 3600 +
                calendar.get(Calendar.MINUTE) * 60 +
                calendar.get(Calendar.SECOND);

        for (PNTimeRange r : this.timeRanges) {
            // The range's days must use Calendar's DAY_OF_WEEK numbering, because they are
            // compared with that field directly.
            if (!r.days.contains(day)) {
                continue;
            }
            // Both bounds are strict, so the exact start or end second is not active, and a range
            // whose end is not after its start never matches.
            if (r.startTime < seconds && r.endTime > seconds) {
                return true;
            }
        }

        return false;
    }

    public long getNextStartTime() {
        Calendar currentTime = Calendar.getInstance();
        Date currentTimeDate = currentTime.getTime();
        long closest = -1;
        for (PNTimeRange t : this.timeRanges) {
            Calendar next = Calendar.getInstance();
            while (true) {
                // Only the hour, minute and second are overwritten, so the date and milliseconds
                // come from the current time.
                next.set(Calendar.HOUR_OF_DAY, t.startTime / 3600);
                next.set(Calendar.MINUTE, (t.startTime % 3600) / 60);
                next.set(Calendar.SECOND, (t.startTime % 60));
                if (next.getTime().after(currentTimeDate)) {
                    long currentTimeUnix = next.getTimeInMillis();
                    // The first candidate always wins because closest starts at -1; later ones
                    // replace it only if earlier.
                    if (closest < 0 || next.getTimeInMillis() < closest) {
                        closest = currentTimeUnix;
                    }
                    break;
                } else {
                    // Moves one day ahead and retries without consulting the range's days, e.g. a
                    // start at 08:00 seen at 09:00 yields tomorrow at 08:00.
                    next.add(Calendar.DAY_OF_WEEK, 1);
                }
            }
        }
        return closest;
    }

    /**
     * Same search as getNextStartTime but driven by each range's endTime.
     */
    public long getNextEndTime() {
        Calendar currentTime = Calendar.getInstance();
        Date currentTimeDate = currentTime.getTime();
        long closest = -1;
        for (PNTimeRange t : this.timeRanges) {
            Calendar next = Calendar.getInstance();
            while (true) {
                next.set(Calendar.HOUR_OF_DAY, t.endTime / 3600);
                next.set(Calendar.MINUTE, (t.endTime % 3600) / 60);
                next.set(Calendar.SECOND, (t.endTime % 60));
                if (next.getTime().after(currentTimeDate)) {
                    long currentTimeUnix = next.getTimeInMillis();
                    if (closest < 0 || next.getTimeInMillis() < closest) {
                        closest = currentTimeUnix;
                    }
                    break;
                } else {
                    next.add(Calendar.DAY_OF_WEEK, 1);
                }
            }
        }
        return closest;
    }
}
