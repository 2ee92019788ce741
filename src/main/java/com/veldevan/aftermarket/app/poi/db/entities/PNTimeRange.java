/*
 * Represents a daily time window on chosen weekdays. Times are seconds after midnight, and days
 * are weekday numbers 1 to 7 that addDay keeps sorted with Sunday (1) moved last. Instances travel
 * between components through Parcel, reading fields in the order writeToParcel writes them, and
 * they compare equal by id alone.
 */
package com.veldevan.aftermarket.app.poi.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.veldevan.aftermarket.app.poi.db.type_converters.IntegerListConverter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class PNTimeRange implements Parcelable {
    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<PNTimeRange> CREATOR = new Creator<PNTimeRange>() {
        @Override
        public PNTimeRange createFromParcel(Parcel in) {
            return new PNTimeRange(in);
        }

        @Override
        public PNTimeRange[] newArray(int size) {
            return new PNTimeRange[size];
        }
    };

    public long id;

    public long ruleId;

    /**
     * contains the time in seconds from the time of day 00:00h i.e, 3600 second means 01:00h.
     */
    public int startTime;


    /**
     * contains the time in seconds from the time of day 00:00h i.e, 3600 second means 01:00h.
     */
    public int endTime;


    /**
     * 1 - SUNDAY, 7 - SATURDAY.
     */
    public List<Integer> days;

    public boolean repeating;


    /**
     * Both ends start at the current time of day. For example, at 14:30:15 both are 52215.
     */
    public PNTimeRange() {
        Calendar calendar = Calendar.getInstance();
        this.startTime = getTimeOfDayInSeconds(calendar);
        this.endTime = getTimeOfDayInSeconds(calendar);
        this.days = new ArrayList<>();
        repeating = false;
    }

    private int getTimeOfDayInSeconds(Calendar calendar) {
        // For example, 01:02:03 gives 3600 + 120 + 3 = 3723.
        return calendar.get(Calendar.HOUR_OF_DAY) * 3600
                + calendar.get(Calendar.MINUTE) * 60
                + calendar.get(Calendar.SECOND);
    }

    public static PNTimeRange getAlwaysTimeRange() {
        final PNTimeRange range = new PNTimeRange();

        range.startTime = 0;
        // The last second of a day is 86399, so 86400 makes the window cover the whole day.
        // Formatting it sets the hour to 24, which the lenient Calendar rolls over to 00:00.
        range.endTime = 86400;

        // The order of this list does not matter, because addDay sorts after each add.
        for (int i : new int[]{2, 3, 4, 5, 6, 7, 1}) {
            range.addDay(i);
        }

        return range;
    }


    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so two unsaved ranges that both hold id 0 are equal.
        return obj != null && obj instanceof PNTimeRange && ((PNTimeRange) obj).id == this.id;
    }

    /**
     * Duplicates are kept. For example, days [2, 5] plus 1 sorts to [1, 2, 5], and the Sunday step
     * then makes it [2, 5, 1].
     */
    public void addDay(int value) {
        if (this.days == null) {
            this.days = new ArrayList<>();
        }
        this.days.add(value);
        // Sorting pulls an existing Sunday back to the front, and the next step moves it back to
        // the end.
        Collections.sort(this.days);

        // Sunday (1) is kept at the end of the week
        if (this.days.get(0) == 1) {
            this.days.remove(0);
            this.days.add(1);
        }

    }

    public void removeDay(int day) {
        if (days == null) {
            return;
        }
        // Removes every occurrence of the day, not just the first. The iterator's remove is used
        // so the loop does not fail partway.
        for (Iterator<Integer> iter = this.days.iterator(); iter.hasNext(); ) {

            if (day == iter.next()) {
                iter.remove();
            }
        }
    }

    public boolean dayIsSelected(int day) {
        for (Integer d : this.days) {
            // Unboxes d, so values are compared, not Integer identities.
            if (d == day) {
                return true;
            }
        }
        return false;
    }

    public String formatStartTime() {
        Calendar calendar = Calendar.getInstance();
        // Seconds are dropped. For example, 3723 sets the hour to 1 and the minute to 2, which
        // shows as "1:02 AM" in a US locale.
        calendar.set(Calendar.HOUR_OF_DAY, this.startTime / 3600);
        int dm = this.startTime % 3600;
        calendar.set(Calendar.MINUTE, dm / 60);
        return formatTime(calendar.getTime());
    }

    public String formatEndTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, this.endTime / 3600);
        int dm = this.endTime % 3600;
        calendar.set(Calendar.MINUTE, dm / 60);
        return formatTime(calendar.getTime());
    }


    private String formatTime(Date date) {
        // The short style of the default locale decides between 12-hour and 24-hour display.
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        return formatter.format(date);
    }

    public boolean equalsWithTimes(PNTimeRange other) {
        // Ignores id, days and repeating.
        return other != null && this.startTime == other.startTime && this.endTime == other.endTime;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them.
     */
    private PNTimeRange(Parcel in) {
        id = in.readLong();
        ruleId = in.readLong();
        startTime = in.readInt();
        endTime = in.readInt();
        days = IntegerListConverter.fromString(in.readString());
        repeating = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(ruleId);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        // Days use the same string form as the database column.
        dest.writeString(IntegerListConverter.fromList(days));
        dest.writeByte((byte) (repeating ? 1 : 0));
    }
}
