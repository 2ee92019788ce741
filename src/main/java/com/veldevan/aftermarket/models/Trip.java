package com.veldevan.aftermarket.models;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.app.MyApplication;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Trip implements Serializable {

    private static final long serialVersionUID = 1L;

    public long Id;
    public String StartLocation;
    public String EndLocation;
    public int DurationMinutes;
    public int DurationSeconds;
    public int DurationInMinutes;
    public Float[] StartPosition;
    public Float[] EndPosition;

    public TripEvent[] TripEvent;

    public double Distance;
    public double MaxSpeed;
    public int NumberOfExceptions;
    public Boolean IsBusiness;

    public List<Float[]> TotalPositions;
    public List<Float[]> ShortenedPositions;

    public DrivingSummary Score;

    public DateTime StartLocalTimestamp;

    public DateTime EndLocalTimestamp;


    @Override
    public String toString() {
        // Needs StartLocalTimestamp to be set; shortDateTime follows the default locale.
        return StartLocalTimestamp.toString(DateTimeFormat.shortDateTime()) + " - " + Distance;
    }

    public static final int DISTANCE_DIGITS = 2;

    /**
     * At most one decimal, grouping by the default locale: 1234.56 gives "1,234.6" in English.
     */
    public String formatedSpeed() {

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setMaximumFractionDigits(1);

        return formatter.format(MaxSpeed);
    }

    /**
     * No grouping, always two decimals, halves rounded up: 1234.5 gives "1234.50" and 3 gives
     * "3.00"; the separator follows the default locale.
     */
    public String formatedDistance() {

        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        formatter.setGroupingUsed(false);
        formatter.setMaximumFractionDigits(DISTANCE_DIGITS);
        formatter.setMinimumFractionDigits(DISTANCE_DIGITS);
        formatter.setRoundingMode(RoundingMode.HALF_UP);

        return formatter.format(Distance);
    }

    /**
     * Returns null without a start time. Prints hour and minute in the device zone, and appends
     * the time_suffix string for Thai.
     */
    public String formatedStartTime() {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.getDefault());

        if (StartLocalTimestamp == null)
            return null;

        if ("th".equals(Locale.getDefault().getLanguage())) {
            return StartLocalTimestamp.toString(formatter) + " " +
                    MyApplication.getInstance().getResources().getString(R.string.time_suffix);
        } else {
            return StartLocalTimestamp.toString(formatter);
        }
    }

    /**
     * Same rules as formatedStartTime, applied to EndLocalTimestamp.
     */
    public String formatedEndTime() {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm").withZone(DateTimeZone.getDefault());

        if (EndLocalTimestamp == null)
            return null;

        if ("th".equals(Locale.getDefault().getLanguage())) {
            return EndLocalTimestamp.toString(formatter) + " " +
                    MyApplication.getInstance().getResources().getString(R.string.time_suffix);
        } else {
            return EndLocalTimestamp.toString(formatter);
        }
    }

    /**
     * Get the duration in format hh:mm:ss.
     * <p/>
     *
     * @return Duration string.
     */
    public String formatedDurationTillSeconds() {
        // 135 minutes and 7 seconds give "02:15:07". DurationSeconds is printed as it is and never
        // carried into minutes.
        int noHour = 0;
        int minutes = DurationMinutes;
        // Go from minutes to hours+minutes
        if (minutes >= 60) {
            noHour = minutes / 60;
            minutes -= (noHour * 60);
        }

        String sHour, sMinutes, sSeconds;
        StringBuilder stringResult = new StringBuilder();

        sHour = noHour < 10 ? "0" + String.valueOf(noHour) : String.valueOf(noHour);
        sMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);
        sSeconds = DurationSeconds < 10 ? "0" + DurationSeconds : String.valueOf(DurationSeconds);

        stringResult.append(sHour).append(":");
        stringResult.append(sMinutes).append(":");
        stringResult.append(sSeconds);

        return stringResult.toString();
    }

    public String formatedDurationTillMinutes() {
        // Seconds are dropped, not rounded: 135 minutes give "02:15"; 100 hours or more print
        // three hour digits.
        int noHour = 0;
        int minutes = DurationMinutes;
        // Go from minutes to hours+minutes
        if (minutes >= 60) {
            noHour = minutes / 60;
            minutes -= (noHour * 60);
        }

        String sHour, sMinutes, result;
        StringBuilder stringResult = new StringBuilder();
        sHour = noHour < 10 ? "0" + String.valueOf(noHour) : String.valueOf(noHour);
        sMinutes = minutes < 10 ? "0" + minutes : String.valueOf(minutes);

        stringResult.append(sHour).append(":");
        stringResult.append(sMinutes);
        result = stringResult.toString();
        return result;
    }

    /**
     * Returns the shortened positions, initialised once as a copy of the total positions.
     *
     * @return shortened trip positions.
     */
    public List<Float[]> getShortenedPositions() {
        // The copy is shallow: the list is separate, but it holds the same Float[] arrays as
        // TotalPositions.
        if (ShortenedPositions == null) {
            ShortenedPositions = new LinkedList<>(getTotalPositions());
        }
        return ShortenedPositions;
    }

    /**
     * Builds the full set of positions for the trip by concatenating the starting position, the
     * trip event positions, and the end position, skipping positions without both coordinates.
     *
     * @return full trip positions.
     */
    public List<Float[]> getTotalPositions() {
        // Built once and cached, so later changes to StartPosition, EndPosition or TripEvent are
        // not reflected. Needs StartPosition, EndPosition and each event's P to be non-null with
        // at least two entries.
        if (TotalPositions == null) {
            TotalPositions = new LinkedList<>();

            if (StartPosition[0] != null && StartPosition[1] != null) {
                TotalPositions.add(StartPosition);
            }
            if (TripEvent != null) {
                for (int i = 0; i < TripEvent.length; i++) {
                    if (TripEvent[i].P[0] != null && TripEvent[i].P[1] != null) {
                        TotalPositions.add(TripEvent[i].P);
                    }
                }
            }
            if (EndPosition[0] != null && EndPosition[1] != null) {
                TotalPositions.add(EndPosition);
            }
        }
        return TotalPositions;
    }

    /**
     * Method for returning a list of the exceptions for the trip: Start(exception 122),
     * End(exception 123) and Events.
     *
     * @return the start event, the trip events with a position and the end event
     */
    public ArrayList<TripEvent> getExceptions() {

        // Rebuilt on every call. The added start and end events map to no ExceptionType and so
        // have no description.
        ArrayList<TripEvent> exceptions = new ArrayList<TripEvent>();
        if (StartPosition[0] != null && StartPosition[1] != null) {
            TripEvent startEvent = new TripEvent();
            startEvent.E = 122;
            startEvent.P = StartPosition;
            exceptions.add(startEvent);
        }
        if (TripEvent != null) {
            for (int i = 0; i < TripEvent.length; i++) {
                if (TripEvent[i].P[0] != null && TripEvent[i].P[1] != null) {
                    exceptions.add(TripEvent[i]);
                }
            }
        }
        if (EndPosition[0] != null && EndPosition[1] != null) {
            TripEvent endEvent = new TripEvent();
            endEvent.E = 123;
            endEvent.P = EndPosition;
            exceptions.add(endEvent);
        }
        return exceptions;

    }

    /**
     * Only the trips with valid dates and a distance of at least 0.1 are kept. For trips with at
     * least 2 positions, the start and end positions are taken from the total positions.
     *
     * @param trips The array of trips to be filtered
     * @return The ArrayList of trips filtered
     */

    public static ArrayList<Trip> filterTrips(Trip[] trips) {
        // Changes every input trip, whether kept or not. Positions get cached, and with two or
        // more points StartPosition and EndPosition become the first and last points that have
        // both coordinates.
        ArrayList<Trip> filteredList = new ArrayList<>();

        for (Trip trip : trips) {
            // Read before the ends are reassigned, so the cache is built from the original start
            // and end.
            List<Float[]> positions = trip.getTotalPositions();
            if (positions.size() >= 2) {
                trip.StartPosition = positions.get(0);
                trip.EndPosition = positions.get(positions.size() - 1);
            }
            // Trip has valid dates
            if (trip.StartLocalTimestamp != null &&
                    trip.EndLocalTimestamp != null) {
                // trip has relevant distance
                if (trip.Distance >= 0.10) {
                    filteredList.add(trip);
                }
            }
        }

        return filteredList;
    }
}
