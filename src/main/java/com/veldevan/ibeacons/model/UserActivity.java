/*
 * Stores a user activity in the UserActivities table and decides whether it applies at a given
 * moment. isActiveToday checks an optional date range and the weekday repeat map, and isActive
 * adds the rule that the current time of day must fall inside timeBoundaries. Dates and times are
 * parsed with shared static SimpleDateFormat instances in the default time zone. Equality and the
 * my-car test both rest on the name alone.
 */
package com.veldevan.ibeacons.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

@DatabaseTable(tableName = "UserActivities")
public class UserActivity {
    private static final String TAG = UserActivity.class.getSimpleName();

    public static final String NAME_MY_CAR = "kMyCarActivityID";
    /**
     * 86,400,000 ms, added to the end date so that the whole end day counts.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    @DatabaseField(generatedId = true)
    public int id;

    /**
     * ORMLite names the column after the field, so this string equals the column name of name.
     */
    public static final String FIELD_NAME = "name";
    @DatabaseField
    @SerializedName("Name")
    public String name;

    @SerializedName("From")
    @DatabaseField
    public String startDate;

    @SerializedName("Till")
    @DatabaseField
    public String endDate;

    @SerializedName("TimeBoundaries")
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public TimeBoundaries timeBoundaries;

    /**
     * Keys are Calendar.DAY_OF_WEEK values (1 is Sunday through 7 is Saturday); only a TRUE entry
     * enables that day.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public HashMap<Integer, Boolean> repeat = new HashMap<>();

    @ForeignCollectionField(eager = true)
    public ForeignCollection<ActivityBeacon> activityBeacons;

    public static final String FIELD_USER_LAST_TIME_NOTIFIED = "userLastTimeNotified";
    @DatabaseField(defaultValue = "0")
    public long userLastTimeNotified;

    public UserActivity() {
    }

    public UserActivity(String name) {
        this.name = name;
    }

    /**
     * Copies the editable fields only; id, activityBeacons and userLastTimeNotified keep their
     * values, and timeBoundaries and repeat become the same objects that updatedActivity holds.
     */
    public void setUserActivity(UserActivity updatedActivity) {
        this.name = updatedActivity.name;
        this.startDate = updatedActivity.startDate;
        this.endDate = updatedActivity.endDate;
        this.timeBoundaries = updatedActivity.timeBoundaries;
        this.repeat = updatedActivity.repeat;
    }

    /**
     * Both strings must be non-empty; otherwise checkDates treats the activity as having no date
     * limits.
     */
    public boolean datesSet() {
        return !TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(endDate);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof UserActivity) && (name.equals(((UserActivity) o).name));
    }

    public boolean isMyCar() {
        return NAME_MY_CAR.equals(name);
    }

    public boolean isActive(Calendar calNow) {
        try {
            if (checkDates(calNow.getTime()) && checkDayOfWeek(calNow)) {
                // HH:mm carries no date, so from and till parse to times on 1 January 1970 in the
                // default zone.
                Date from = TIME_FORMAT.parse(timeBoundaries.from);
                Date till = TIME_FORMAT.parse(timeBoundaries.till);

                // The caller's calendar feeds only the date and weekday checks; the time of day
                // comes from a fresh Calendar.
                calNow = Calendar.getInstance();
                int hours = calNow.get(Calendar.HOUR_OF_DAY);
                int minutes = calNow.get(Calendar.MINUTE);
                int seconds = calNow.get(Calendar.SECOND);

                // Clearing resets the date to the epoch so that currentTime lies on the same day
                // as from and till; with a 09:00–17:00 window, 14:30:15 is active, while exactly
                // 09:00:00 is not, because both bounds are strict.
                calNow.clear();
                calNow.set(Calendar.HOUR_OF_DAY, hours);
                calNow.set(Calendar.MINUTE, minutes);
                calNow.set(Calendar.SECOND, seconds);

                Date currentTime = calNow.getTime();

                return (currentTime.after(from) && currentTime.before(till));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean isActiveToday(Calendar calNow) {
        return checkDates(calNow.getTime()) && checkDayOfWeek(calNow);
    }

    private boolean checkDates(Date currentDate) {
        if (datesSet()) {
            try {
                Date startDay = DATE_FORMAT.parse(startDate);
                Date endDay = DATE_FORMAT.parse(endDate);
                // End date at midnight plus one day, so any moment of the end day passes; the
                // strict after() rejects exactly midnight of the start day.
                endDay = new Date(endDay.getTime() + MILLIS_IN_DAY);

                return (currentDate.after(startDay) && currentDate.before(endDay));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Unset dates, or dates that fail to parse, both leave the activity unbounded.
        return true;
    }

    private boolean checkDayOfWeek(Calendar calNow) {
        // A null or empty map means the activity is never active on any day.
        return repeat != null
                && repeat.size() > 0
                && Boolean.TRUE.equals(repeat.get(calNow.get(Calendar.DAY_OF_WEEK)));
    }
}
