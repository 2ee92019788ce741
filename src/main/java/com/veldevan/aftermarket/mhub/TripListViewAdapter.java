/*
 * Drives a swipeable Android list of trips that are grouped under per-day date headers and end in
 * a send-all row, plus a join mode that regroups the trips by whether neighbouring trips can be
 * merged. Entries are kept in a mixed list (rows, or joingRows in join mode), and getItemViewType,
 * generateView and fillValues turn each entry into a trip row, a header or spacer, or a button
 * row. Deleting and joining run in AsyncTasks that write through DatabaseHelper and then refresh
 * the lists on the UI thread. The adapter also listens to TransmissionManager, locking and
 * unlocking the join flags of a trip and its neighbours as sending starts and fails, so it must be
 * released with releaseAdapter. The join checks treat index i+1 as the trip that ended before trip
 * i started.
 */
package com.veldevan.aftermarket.mhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.veldevan.aftermarket.R;
import com.veldevan.mhub.app.EventGeocodingTask;
import com.veldevan.mhub.connection.ServiceError;
import com.veldevan.mhub.connection.TransmissionManager;
import com.veldevan.mhub.connection.TransmissionManagerListener;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.veldevan.mhub.enums.EventStatus.DELIVERED;
import static com.veldevan.mhub.enums.EventStatus.FAILED_TO_SEND;
import static com.veldevan.mhub.enums.EventStatus.NEW;
import static com.veldevan.mhub.enums.EventStatus.PENDING;
import static com.veldevan.mhub.enums.EventStatus.SENDING;

/**
 * The swipe adapter base asks generateView for a new row view and fillValues to bind it, while
 * TransmissionManagerListener delivers the sending start and finish callbacks handled near the end
 * of the class.
 */
class TripListViewAdapter extends BaseSwipeAdapter implements TransmissionManagerListener {
    private static final String TAG = TripListViewAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Trips are looked up by index throughout, so a trip's position in this list decides which
     * neighbours it can join; the list is replaced by updateTrips and after each successful join.
     */
    private List<Trip> trips;
    private TripListViewListener handler;
    /**
     * Normal-mode entries: a DateTime header before each new day of year, each Trip, and a
     * trailing "SendAllButton" string only while unsent trips exist.
     */
    private ArrayList rows;
    private DatabaseHelper dbHelper;
    /**
     * Join-mode entries: "spacer" strings separating joinable groups, each Trip, and a trailing
     * "SendAllButton" whenever trips is non-empty; it only holds valid data after enterJoinMode
     * has built it.
     */
    private ArrayList joingRows;
    /**
     * Set on the UI thread in TripJoinTask.onPreExecute and cleared in onPostExecute, so join taps
     * made while a join is running are ignored.
     */
    private boolean joiningInProgress = false;
    /**
     * Selects joingRows instead of rows in getCount, getItemViewType and fillValues, which must
     * all agree on the active list.
     */
    boolean joinModeEnabled = false;
    /**
     * Kept so that a new error dialog is only built when none is showing, which stops repeated
     * failures from stacking dialogs.
     */
    private AlertDialog alertDialog;
    /**
     * True when any trip is NEW or FAILED_TO_SEND; insertHeaders recomputes it and a transmission
     * error forces it true, and it decides whether the last normal-mode row is the send-all row.
     */
    private boolean hasUnsentTrips = false;
    /**
     * Preference gate read by isJoiningModeAvailable; when it is false the join button never
     * appears.
     */
    private boolean tripJoiningAllowed;

    /**
     * The Boolean argument is unboxed into tripJoiningAllowed, so passing null throws
     * NullPointerException. Registering here means the TransmissionManager instance holds this
     * adapter until releaseAdapter removes it.
     */
    TripListViewAdapter(final Context context, List<Trip> trips, DatabaseHelper dbHelper, Boolean isJoinTripPreferenceEnabled) {
        mContext = context;
        this.trips = trips;
        this.dbHelper = dbHelper;
        rows = insertHeaders();
        tripJoiningAllowed = isJoinTripPreferenceEnabled;
        TransmissionManager.getInstance(mContext).addListener(this);

    }

    /**
     * Call this last: afterwards mContext, dbHelper and handler are null, so any later fill,
     * delete or callback that uses them would throw.
     */
    void releaseAdapter() {
        TransmissionManager.getInstance(mContext).removeListener(this);
        mContext = null;
        dbHelper = null;
        handler = null;
    }

    /**
     * Rebuilds the headers and the unsent flag from the new list; joingRows is not rebuilt, so an
     * active join mode keeps its old entries until it is entered again.
     */
    void updateTrips(List<Trip> newTrips) {
        this.trips = newTrips;
        rows = insertHeaders();
        notifyDataSetChanged();
    }

    public void setHandler(TripListViewListener handler) {
        this.handler = handler;
    }


    /**
     * rows is left untouched here; only joingRows is built from the current trips.
     */
    private void enterJoinMode() {
        joinModeEnabled = true;
        joingRows = getJoiningModeRows();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds rows because a join may have replaced trips while join mode was on.
     */
    void exitJoinMode() {
        joinModeEnabled = false;
        rows = insertHeaders();
        notifyDataSetChanged();
    }

    /**
     * Groups trips for join mode by putting a spacer before each trip that cannot join its upper
     * neighbour. Example: for A, B, C where only A and B are within 15 minutes, A scores 1, B
     * scores 2 and C scores 0, giving spacer, A, B, spacer, C, SendAllButton. Spacers are
     * header-type rows, and fillValues uses them to hide join buttons at group edges.
     */
    private ArrayList getJoiningModeRows() {
        ArrayList joinableRowsTmp = new ArrayList();
        if (trips.size() > 0) {
            joinableRowsTmp.add("spacer"); //so up button could be positioned below the header
            for (Trip trip : trips) {
                int isJoinable = isJoinable(trip);
                if (isJoinable == 0) { //if previous and next trips are not joinable
                    // The first trip already follows the leading spacer, so no second spacer is
                    // added for it.
                    if (trips.indexOf(trip) != 0)
                        joinableRowsTmp.add("spacer"); //so up button could be positioned below the separator
                    joinableRowsTmp.add(trip);
                } else if (isJoinable == 1) { //if next trip is joinable
                    if (trips.indexOf(trip) != 0)
                        joinableRowsTmp.add("spacer");
                    joinableRowsTmp.add(trip);
                } else if (isJoinable == 2) { //if previous trip is joinable
                    joinableRowsTmp.add(trip);
                } else if (isJoinable == 3) { //if both things are joinable
                    joinableRowsTmp.add(trip);
                }
            }
            //if there are some trips:
            if (trips.size() > 0)
                joinableRowsTmp.add("SendAllButton");
        }
        return joinableRowsTmp;
    }


    /**
     * day starts at 0 while getDayOfYear returns 1 to 366, so the first trip always gets a header.
     * Only the day of year is compared. Example: trips starting 3 March 18:00, 3 March 08:00 and 2
     * March 20:00 give header, trip, trip, header, trip.
     */
    private ArrayList<Trip> insertHeaders() {
        ArrayList rowsTmp = new ArrayList();
        int day = 0;
        if (trips != null) {
            hasUnsentTrips = false;
            for (Trip trip : trips) {
                if (trip.startTime.getDayOfYear() != day) {
                    day = trip.startTime.getDayOfYear();
                    rowsTmp.add(trip.startTime);
                }
                // Only NEW and FAILED_TO_SEND count as unsent; SENDING, PENDING and DELIVERED
                // trips never make the send-all row appear.
                if (trip.status == NEW || trip.status == FAILED_TO_SEND) {
                    hasUnsentTrips = true;
                }
                rowsTmp.add(trip);
            }
            //if there are some trips:
            if (trips.size() > 0 && hasUnsentTrips) {
                rowsTmp.add("SendAllButton");
            }
        }
        return rowsTmp;
    }

    /**
     * Accepts the two trips in either order and passes the one that ended first to
     * dbHelper.joinTrips first. The gap must be from 0 up to, but not including, 900000 ms.
     * Example: tripTo ends 10:00:00 and tripFrom starts 10:14:59, a gap of 899000 ms, so they
     * join; a start at 10:15:00 gives exactly 900000 and no join. Different unit serial numbers,
     * overlapping times or larger gaps return false without touching the database.
     */
    private boolean joinTrips(Trip tripFrom, Trip tripTo) {
        boolean result = false;
        if (tripFrom.getUnitSerialNumberExcludingNullValues().equalsIgnoreCase(tripTo.getUnitSerialNumberExcludingNullValues())) { //if trips have the same unit id
            if ((tripFrom.tripStart.timestamp.getMillis() - tripTo.tripEnd.timestamp.getMillis() >= 0) && ((tripFrom.tripStart.timestamp.getMillis() - tripTo.tripEnd.timestamp.getMillis()) < 900000L)) { //if trips' times are close (15min boundary)
                dbHelper.joinTrips(tripTo, tripFrom);
                result = true;
            } else if ((tripTo.tripStart.timestamp.getMillis() - tripFrom.tripEnd.timestamp.getMillis() >= 0) && ((tripTo.tripStart.timestamp.getMillis() - tripFrom.tripEnd.timestamp.getMillis()) < 900000L)) { //if trips' times are close backward (15min boundary)
                dbHelper.joinTrips(tripFrom, tripTo);
                result = true;
            }
        }
        return result;
    }

    // returns: 0 if not joinable, 1 if joinable with the next trip, 2 if joinable with the previous trip, 3 for both
    private int isJoinable(Trip currentTrip) {
        // Only a trip with both ends set and status NEW or FAILED_TO_SEND can score. Each
        // neighbour must also be unsent, share the unit serial number ignoring case, and have its
        // facing flag set (canJoinUp on the lower trip, canJoinDown on the upper one);
        // onTripTransmissionStarted clears those flags while a trip is being sent.
        int isJoinable = 0;

        if (currentTrip.tripStart != null && currentTrip.tripEnd != null && (currentTrip.status == NEW || currentTrip.status == FAILED_TO_SEND)) {
            // indexOf relies on equals, so the position used is that of the first equal trip in
            // the list.
            int currentTripIndex = trips.indexOf(currentTrip);
            //check down trip
            if ((trips.size() > (currentTripIndex + 1))) {
                if (trips.get(currentTripIndex + 1).tripEnd != null && trips.get(currentTripIndex + 1).tripStart != null) {
                    Trip bottomTrip = trips.get(currentTripIndex + 1);
                    if (bottomTrip.getUnitSerialNumberExcludingNullValues().equalsIgnoreCase(currentTrip.getUnitSerialNumberExcludingNullValues())) { //if trips have the same unit sn
                        if (bottomTrip.status == NEW || bottomTrip.status == FAILED_TO_SEND) {
                            // The lower trip must end at or before this trip starts, and less than
                            // 15 minutes before it.
                            if ((currentTrip.tripStart.timestamp.getMillis() - bottomTrip.tripEnd.timestamp.getMillis()) >= 0 && (currentTrip.tripStart.timestamp.getMillis() - bottomTrip.tripEnd.timestamp.getMillis()) < 900000L && bottomTrip.canJoinUp) {
                                //if trips' times are close (15min)
                                isJoinable = 1;
                            }
                        }
                    }
                }
            }
            //check up trip
            if (currentTripIndex > 0) {
                if (trips.get(currentTripIndex - 1).tripEnd != null && trips.get(currentTripIndex - 1).tripStart != null) {
                    Trip upperTrip = trips.get(currentTripIndex - 1);
                    if (upperTrip.getUnitSerialNumberExcludingNullValues().equalsIgnoreCase(currentTrip.getUnitSerialNumberExcludingNullValues())) { //if trips have the same unit sn
                        if (upperTrip.status == NEW || upperTrip.status == FAILED_TO_SEND) {
                            // Same window as above, measured from this trip's end to the upper
                            // trip's start.
                            if ((upperTrip.tripStart.timestamp.getMillis() - currentTrip.tripEnd.timestamp.getMillis()) >= 0 && (upperTrip.tripStart.timestamp.getMillis() - currentTrip.tripEnd.timestamp.getMillis()) < 900000L && upperTrip.canJoinDown) {
                                //if trips' times are close (15min)
                                isJoinable += 2;
                            }
                        }
                    }
                }
            }
        }
        return isJoinable;
    }

    /**
     * Join mode is offered only when the preference allows it and at least one trip has a joinable
     * neighbour; this runs on each fill of the send-all row and after each join.
     */
    private boolean isJoiningModeAvailable() {
        if (!tripJoiningAllowed) { //if trip joining is disabled in preferences
            return false;
        } else {
            for (Trip trip : trips) {
                if (isJoinable(trip) > 0)
                    return true;
            }
        }
        return false;
    }

    @Override
    public int getViewTypeCount() {
        // Types used: 0 for the send-all row, 1 for a trip row, 2 for a date header or join-mode
        // spacer.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // In join mode every String other than "spacer" is the send-all row.
        if (joinModeEnabled) {
            if (joingRows.get(position) instanceof String) {
                if (joingRows.get(position).equals("spacer")) {
                    return 2;
                } else
                    return 0;
            } else
                return 1;
        } else {
            // A position beyond rows yields 4, and generateView gives any type other than 0, 1 or
            // 2 the empty item layout.
            if (position >= rows.size()) {
                Log.i(TAG, "ListView position error");
                return 4;
            } else if (position == rows.size() - 1) { //send all button
                if (hasUnsentTrips) {
                    return 0;
                }
                return 1;
            } else if (rows.get(position) instanceof DateTime || rows.get(position) instanceof String) {
                return 2;
            } else
                return 1;
        }
    }

    /**
     * Entries are read directly from rows or joingRows, so returning null here and 0 from
     * getItemId does not change what is shown.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every row uses this one swipe id; fillValues also looks it up inside join-mode header
        // views.
        return com.veldevan.surabraJac.R.id.swipe;
    }

    @Override
    public View generateView(final int position, final ViewGroup parent) {
        View view;
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            view = LayoutInflater.from(mContext).inflate(R.layout.mhub_trip_list_item, parent, false);
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(getSwipeLayoutResourceId(position));
            swipeLayout.addSwipeListener(
                    new SimpleSwipeListener() {

                        @Override
                        public void onOpen(SwipeLayout layout) {
                            super.onOpen(layout);
                        }
                    }
            );
        } else if (viewType == 2) {
            view = LayoutInflater.from(mContext).inflate(R.layout.header_list_item, parent, false);
        } else if (viewType == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.send_all_list_item, parent, false);
        } else {
            // Any other type, including 4 from an out-of-range position, gets the empty swipe
            // item.
            view = LayoutInflater.from(mContext).inflate(R.layout.empty_swipe_list_item, parent, false);
        }
        return view;
    }

    @Override
    public void fillValues(final int position, final View view) {
        int itemViewType = getItemViewType(position);
        if (itemViewType == 1) {
            TextView startLocationView = (TextView) view.findViewById(R.id.startLocationTextView);
            TextView endLocationView = (TextView) view.findViewById(R.id.endLocationTextView);
            TextView durationView = (TextView) view.findViewById(R.id.durationTextView);
            TextView distanceView = (TextView) view.findViewById(R.id.distanceTextView);
            ImageView warningImageView = (ImageView) view.findViewById(R.id.warning_imageView);

            // Type 1 means the entry at this position in the active list is a Trip.
            final Trip trip;
            if (joinModeEnabled)
                trip = (Trip) joingRows.get(position);
            else
                trip = (Trip) rows.get(position);


            final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            // A missing location shows the time with the not_available string and starts an
            // EventGeocodingTask for that event; this repeats on every fill until the event gets a
            // location.
            if (trip.tripStart != null) {
                if (trip.tripStart.location == null) {
                    startLocationView.setText(getStringWithBold(formatter.print(trip.tripStart.timestamp) + ", ", mContext.getResources().getString(R.string.not_available))); //show location not available
                    //geocode
                    new EventGeocodingTask().execute(trip.tripStart, true, mContext);
                } else
                    startLocationView.setText(getStringWithBold(formatter.print(trip.tripStart.timestamp) + ", ", trip.tripStart.location));
            } else
                startLocationView.setText("");
            if (trip.tripEnd != null) {
                if (trip.tripEnd.location == null) {
                    endLocationView.setText(getStringWithBold(formatter.print(trip.tripEnd.timestamp) + ", ", mContext.getResources().getString(R.string.not_available))); //show location not available
                    //geocode
                    new EventGeocodingTask().execute(trip.tripEnd, true, mContext);
                } else
                    endLocationView.setText(getStringWithBold(formatter.print(trip.tripEnd.timestamp) + ", ", trip.tripEnd.location));
            } else
                endLocationView.setText("");

            durationView.setText(trip.formattedDuration(trip.tripStart, trip.tripEnd));
            // String.format uses the default locale, so 3.5 prints as 3.50 or 3,50 depending on
            // it.
            distanceView.setText(String.format("%.2f", trip.distance) + " " + mContext.getString(R.string.distance_km_abbr));

            // configureSwipeLayout decides whether the swipe row or the sending-progress layout is
            // visible, and configureProcessingTripViews fills the times shown in that progress
            // layout.
            configureMOTViews(trip, view);
            configureSwipeLayout(trip, view);
            configureProcessingTripViews(trip, view);

            if (trip.status == FAILED_TO_SEND)
                warningImageView.setVisibility(View.VISIBLE);
            else
                warningImageView.setVisibility(View.GONE);

            Button removeButton = (Button) view.findViewById(R.id.removeButton);

            // JOIN BUTTONS INIT
            Button upperJoinButton = (Button) view.findViewById(R.id.top_join_button);
            // Listeners are attached in both modes, but the buttons are only visible in join mode.
            // The row above is passed as the join partner; the visibility rules below show this
            // button only when that row is a Trip rather than a spacer.
            upperJoinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!joiningInProgress) {
                        new TripJoinTask().execute(trip, joingRows.get(position - 1));
                    }
                }
            });
            Button bottomJoinButton = (Button) view.findViewById(R.id.bottom_join_button);
            // Mirrors the upper button using the row below; it is hidden when that row is a spacer
            // or the send-all row.
            bottomJoinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!joiningInProgress) {
                        new TripJoinTask().execute(trip, joingRows.get(position + 1));
                    }
                }
            });


            // In join mode the remove button is hidden, so only joins can change the list while
            // grouping is shown.
            if (joinModeEnabled) {
                removeButton.setVisibility(View.GONE);
                // Position 0 is always a spacer in join mode, so a trip row never lands there.
                if (position > 0) {
                    if (getItemViewType(position - 1) == 2)
                        upperJoinButton.setVisibility(View.GONE);
                    else
                        upperJoinButton.setVisibility(View.VISIBLE);
                }
                // The last trip has no row below it within range, so its bottom button is hidden.
                if ((position + 1) < joingRows.size()) {
                    int type = getItemViewType(position + 1);
                    if (type == 2 || type == 0)
                        bottomJoinButton.setVisibility(View.GONE);
                    else
                        bottomJoinButton.setVisibility(View.VISIBLE);
                } else
                    bottomJoinButton.setVisibility(View.GONE);
            } else {
                upperJoinButton.setVisibility(View.GONE);
                bottomJoinButton.setVisibility(View.GONE);
                removeButton.setVisibility(View.VISIBLE);
            }


        } else if (itemViewType == 2) {
            // One header layout serves both modes; in join mode it is turned into a blank,
            // transparent spacer.
            if (joinModeEnabled) {
                TextView dateTv = (TextView) view.findViewById(R.id.date_text_view);
                dateTv.setText(" ");
                dateTv.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
                SwipeLayout sl = (SwipeLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe);
                sl.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            } else {
                DateTimeFormatter formatter = DateTimeFormat.longDate();
                TextView dateTv = (TextView) view.findViewById(R.id.date_text_view);
                dateTv.setBackgroundColor(mContext.getResources().getColor(R.color.primary_color_transparent));
                // longDate formatting follows the default locale.
                dateTv.setText(((DateTime) rows.get(position)).toString(formatter));
            }
        } else if (itemViewType == 0) {
            //Send all button
            final Button sendButton = (Button) view.findViewById(R.id.sendAllButton);
            // The null checks let a send-all layout without one of its buttons still bind.
            if (sendButton != null) {
                sendButton.setEnabled(!joinModeEnabled);
                if (joinModeEnabled)
                    sendButton.setVisibility(View.GONE);
                else
                    sendButton.setVisibility(View.VISIBLE);
                // This check runs after the join-mode one, so visibility ends up following
                // hasUnsentTrips while the enabled state follows join mode.
                if (hasUnsentTrips)
                    sendButton.setVisibility(View.VISIBLE);
                else
                    sendButton.setVisibility(View.GONE);

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabled at once so a second tap cannot send again; rows is then rebuilt
                        // so hasUnsentTrips and the send-all row follow the current trip statuses.
                        sendButton.setEnabled(false);
                        if (handler != null) {
                            handler.onSendAllButtonClick();
                        }
                        TransmissionManager.getInstance(mContext).transferTrips(trips);
                        rows = insertHeaders();
                        notifyDataSetChanged();
                    }
                });
            }

            //Join trips button
            Button joinButton = (Button) view.findViewById(R.id.joinTripsButton);
            if (joinButton != null) {
                // Shown only when some pair can join, and its text switches between entering and
                // leaving join mode.
                if (isJoiningModeAvailable())
                    joinButton.setVisibility(View.VISIBLE);
                else
                    joinButton.setVisibility(View.GONE);

                if (joinModeEnabled)
                    joinButton.setText(mContext.getString(R.string.exit_join_mode));
                else
                    joinButton.setText(mContext.getString(R.string.join_trips));

                joinButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (joinModeEnabled)
                            exitJoinMode();
                        else
                            enterJoinMode();
                    }
                });
            }
        }

    }

    @Override
    public int getCount() {
        // Must count the same list that getItemViewType and fillValues index; all three switch on
        // joinModeEnabled in the same way.
        if (joinModeEnabled) {
            return joingRows.size();
        } else
            return rows.size();
    }

    /**
     * Runs on the AsyncTask background thread from TripDeleteTask. If the newest trip (index 0) is
     * deleted and another remains, the stored car position moves to the end point of trips.get(1).
     * Every later trip's events get their odometer reduced by the deleted distance. For example,
     * deleting a 12.5 km trip turns 1000.0 into 987.5 on later events. The trip leaves trips and
     * rows on the UI thread, which reads them, ahead of onPostExecute; headers are not removed
     * there, onPostExecute rebuilds rows.
     */
    public void deleteTrip(final Trip trip) {
        if ((trips.indexOf(trip) == 0) && (trips.size() > 1)) { //update car gps location if driver is deleting the last trip
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (trips.get(1) != null && trips.get(1).tripEnd != null) {
                sharedPref.edit()
                        .putFloat("CarLatitudePref", (float) trips.get(1).tripEnd.endLatitude)
                        .putFloat("CarLongitudePref", (float) trips.get(1).tripEnd.endLongitude)
                        .apply();
            }
        }
        // The stored odometer is only lowered if the result stays non-negative; see
        // substractOdometer.
        substractOdometer(trip.distance);
        for (Trip tripChild : trips) {
            // isAfter is strict, so a trip starting at the same instant as the deleted one keeps
            // its odometer values.
            if (tripChild.startTime.isAfter(trip.startTime)) {
                for (Event event : tripChild.events) {
                    event.odometer -= trip.distance;
                    dbHelper.updateEvent(event);
                }
            }
        }
        dbHelper.deleteTrip(trip);
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trips.remove(trip);
                rows.remove(trip);
                notifyDataSetChanged();
            }
        });
    }


    /**
     * Runs on every fill, so the listeners set here capture the trip now bound to this view and
     * replace those from an earlier fill.
     */
    private void configureSwipeLayout(final Trip trip, final View view) {
        final SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, view.findViewById(R.id.swipe_right));
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, view.findViewById(R.id.swipe_left));

        swipeLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long click unconsumed after the handler is told.
                if (handler != null)
                    handler.onLongClick(trip);
                return false;
            }
        });

        Button removeButton = (Button) view.findViewById(R.id.removeButton);
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through TripDeleteTask so the database and preference writes in
                // deleteTrip run off the UI thread.
                TripDeleteTask tripDeleteTask = new TripDeleteTask();
                tripDeleteTask.execute(trip);
            }
        });

        final Button sendButton = (Button) view.findViewById(R.id.send_single_trip_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.onSendSingleTripClick(trip);
                }
                // The swipe is closed before the transfer is requested, so the row returns to its
                // closed state.
                swipeLayout.close();
                TransmissionManager.getInstance(mContext).transferSingleTrip(trip);
            }
        });

        RelativeLayout sendingLayout = (RelativeLayout) view.findViewById(R.id.send_layout);
        // While a trip is DELIVERED, SENDING or PENDING the swipe row is hidden, so it cannot be
        // removed or sent again from this row, and the progress text names the stage.
        if (trip.status == DELIVERED || trip.status == SENDING || trip.status == PENDING) {
            swipeLayout.setVisibility(View.GONE);
            sendingLayout.setVisibility(View.VISIBLE);

            TextView progressTitleTextView = (TextView) view.findViewById(R.id.progressTitleTextView);
            if (trip.status == DELIVERED)
                progressTitleTextView.setText(mContext.getText(R.string.processing_server_side_processing));
            else if (trip.status == SENDING)
                progressTitleTextView.setText(mContext.getText(R.string.processing_sending));
            else if (trip.status == PENDING)
                progressTitleTextView.setText(mContext.getText(R.string.processing_local_processing));

        } else {
            swipeLayout.setVisibility(View.VISIBLE);
            sendingLayout.setVisibility(View.GONE);
        }

        //if is in joining view mode hide the send button
        if (joinModeEnabled)
            sendButton.setVisibility(View.GONE);
        else
            sendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Deletes one trip off the UI thread; onPreExecute and onPostExecute report start and end to
     * the handler around deleteTrip.
     */
    private class TripDeleteTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected void onPreExecute() {
            if (handler != null) {
                handler.onTripDeleteStart();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Object... params) {
            Trip trip = (Trip) params[0];
            deleteTrip(trip);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            rows = insertHeaders();
            notifyDataSetChanged();
            // closeAllItems shuts any open swipe so no row stays swiped open after the list
            // changes.
            closeAllItems();
            if (handler != null) {
                handler.onTripDeleteEnd();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * The params are the tapped trip and its neighbouring entry; joinTrips decides which of them
     * ended first.
     */
    private class TripJoinTask extends AsyncTask<Object, Void, Void> {

        @Override
        protected Void doInBackground(Object... params) {
            Trip currentTrip = (Trip) params[0];
            Trip joiningTrip = (Trip) params[1];
            // On success trips is replaced from the database on the background thread; joingRows
            // is only rebuilt in onPostExecute, and rows only when join mode exits.
            if (joinTrips(currentTrip, joiningTrip)) { //if join is successful then update visible list
                Log.d(TAG, "Trip joining successful");
                //now refresh trips from db:
                trips = dbHelper.getAllFinishedTrips();
            } else {
                Log.w(TAG, "Trip joining error");
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            joiningInProgress = true;
            if (handler != null) {
                handler.onJoiningStart();
            }
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            joiningInProgress = false;
            // If no pair is joinable any more, join mode ends and exitJoinMode rebuilds rows from
            // the new trips.
            if (isJoiningModeAvailable()) {
                joingRows = getJoiningModeRows();
                notifyDataSetChanged();
            } else {
                exitJoinMode();
            }
            if (handler != null) {
                handler.onJoiningEnd();
            }
            super.onPostExecute(result);
        }

    }

    /**
     * Checks run rail (0.6 threshold), then water, air and bus (0.75 each); each match overwrites
     * the icon, so the last passing check wins. Example: rail 0.9 and bus 0.8 show the bus icon.
     * With no report or no match the image is cleared, so an earlier fill of this view leaves no
     * icon behind.
     */
    private void configureMOTViews(final Trip trip, final View view) {
        ImageView motImageView = (ImageView) view.findViewById(R.id.mot_imageView);
        boolean isActivityTypeSet = false;
        if (trip.motReport != null && trip.motReport.getCurrentRailwayTripPossibility() >= 0.6f) {
            motImageView.setImageResource(R.drawable.mot_type_rail);
            isActivityTypeSet = true;
        }
        if (trip.motReport != null && trip.motReport.getCurrentWaterTripPossibility() >= 0.75f) {
            motImageView.setImageResource(R.drawable.mot_type_water);
            isActivityTypeSet = true;
        }
        if (trip.motReport != null && trip.motReport.getCurrentAirplaneTripPossibility() >= 0.75f) {
            motImageView.setImageResource(R.drawable.mot_type_air);
            isActivityTypeSet = true;
        }
        if (trip.motReport != null && trip.motReport.getCurrentPublicTransportationPossibility() >= 0.75f) {
            motImageView.setImageResource(R.drawable.mot_type_bus);
            isActivityTypeSet = true;
        }

        if (!isActivityTypeSet)
            motImageView.setImageDrawable(null);
    }

    /**
     * Fills the time labels of the sending-progress layout; unlike the location labels, a missing
     * start or end leaves whatever text the label already had.
     */
    private void configureProcessingTripViews(final Trip trip, final View view) {
        if (trip != null && view != null) {
            final TextView mStartTimeTextView = (TextView) view.findViewById(R.id.start_time_textView);
            final TextView mEndTimeTextView = (TextView) view.findViewById(R.id.end_time_textView);
            final DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
            if (trip.getTripStart() != null)
                mStartTimeTextView.setText(formatter.print(trip.getTripStart().timestamp));
            if (trip.tripEnd != null)
                mEndTimeTextView.setText(formatter.print(trip.tripEnd.timestamp));
        }
    }

    /**
     * Reads OdometerValue with -1 as the default, so a missing value is never written. Example:
     * 50.0 minus 12.5 stores 37.5, while 10.0 minus 12.5 gives -2.5 and nothing is written. commit
     * writes synchronously, on the background thread that runs deleteTrip.
     */
    private void substractOdometer(float dist) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        float val = sharedPref.getFloat("OdometerValue", -1.0f) - dist;
        if (val >= 0) {
            sharedPref.edit()
                    .putFloat("OdometerValue", val)
                    .commit();
        }
    }

    /**
     * Bolds only the first argument. Example: "08:15, " followed by a location shows the time and
     * comma in bold and the location plain; SPAN_INCLUSIVE_INCLUSIVE extends the bold to text
     * inserted at either edge.
     */
    private SpannableStringBuilder getStringWithBold(String longerPart, String shorterPart) {
        SpannableStringBuilder lblString = new SpannableStringBuilder(longerPart + shorterPart);
        lblString.setSpan(new StyleSpan(Typeface.BOLD), 0, longerPart.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return lblString;
    }

    /**
     * Default-locale formatter with exactly four decimals, rounding half up. Example: 2.71828
     * gives 2.7183 and 3 gives 3.0000, using the locale's decimal separator.
     */
    private DecimalFormat getCoordinateFormat() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df;
    }

    @Override
    public void onTripTransmissionFinished(final Trip trip, final ServiceError error) {
        // On error the trip and the facing flags of its neighbours are unlocked again so it can be
        // joined, and the send-all row comes back. The trip passed in replaces the equal list
        // entry; an unknown trip (index -1) only triggers the rebuild. UI work is skipped when the
        // context is not an Activity or is finishing.
        int index = trips.indexOf(trip);
        if (error != null) {
            trip.canJoinUp = true;
            trip.canJoinDown = true;
            dbHelper.updateTrip(trip);
            if (index > 0) {
                Trip upperTrip = trips.get(index - 1);
                upperTrip.canJoinDown = true;
                dbHelper.updateTrip(upperTrip);
            }
            // Requiring index >= 0 stops an unknown trip from unlocking trips.get(0), since -1
            // would otherwise pass the upper bound.
            if (index >= 0 && index < (trips.size() - 1)) {
                Trip bottomTrip = trips.get(index + 1);
                bottomTrip.canJoinUp = true;
                dbHelper.updateTrip(bottomTrip);
            }
            hasUnsentTrips = true;
        }
        if (index >= 0) {
            trips.set(index, trip);
        }
        rows = insertHeaders();
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing())
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                    if (error != null) {
                        // At most one error dialog is shown at a time, however many trips fail.
                        if ((alertDialog == null || !alertDialog.isShowing())) {
                            alertDialog = new AlertDialog.Builder(mContext)
                                    .setTitle(mContext.getString(R.string.error))
                                    .setMessage(mContext.getString(R.string.send_trips_error_text))
                                    .setPositiveButton(mContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //nothing
                                        }
                                    })
                                    .create();
                            alertDialog.show();
                        }
                    }
                }
            });
    }

    @Override
    public void onTripTransmissionStarted(final Trip trip) {
        // Locks the sending trip and the facing flags of its neighbours, in memory and in the
        // database, so isJoinable rejects those pairs until onTripTransmissionFinished reports an
        // error.
        int index = trips.indexOf(trip);
        trip.canJoinUp = false;
        trip.canJoinDown = false;
        dbHelper.updateTrip(trip);
        if (index > 0) {
            Trip upperTrip = trips.get(index - 1);
            upperTrip.canJoinDown = false;
            dbHelper.updateTrip(upperTrip);
        }
        if (index >= 0 && index < (trips.size() - 1)) {
            Trip bottomTrip = trips.get(index + 1);
            bottomTrip.canJoinUp = false;
            dbHelper.updateTrip(bottomTrip);
        }
        if (mContext instanceof Activity && !((Activity) mContext).isFinishing())
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
    }

    private void processError(String errorCodeString, String serverTimeString) {
        // Shows a wrong-time dialog for the RequestExpired code, including the clock difference
        // when the server time parses, and the generic send error for any other code.
        if ("RequestExpired".equals(errorCodeString)) {

            String message = mContext.getString(R.string.wrong_time_error_text);

            if (serverTimeString != null) {
                try {
                    // The pattern expects day name, day, month name, year, time and zone offset;
                    // any parse failure is only logged, and the message without a duration is
                    // kept.
                    DateTime serverDate = DateTimeFormat.forPattern("EE, dd MMM yyyy HH:mm:ss ZZZ").parseDateTime(serverTimeString);
                    // A positive diff means the device clock is ahead of the server. Example:
                    // device at 10:30 and server at 09:00 give 5,400,000 ms, shown as 1 h 30 min
                    // through getDurationString.
                    long diff = DateTime.now().getMillis() - serverDate.getMillis();
                    if (diff > 0) {
                        //server is behind
                        message = String.format(mContext.getString(R.string.wrong_time_error_text_ahead), getDurationString(diff));
                    } else {
                        //server is in future
                        message = String.format(mContext.getString(R.string.wrong_time_error_text_behind), getDurationString(diff));

                    }
                } catch (Exception e) {
                    new LogManager().i("SURABRA_JAC_Android", "Could not parse server timestamp " + serverTimeString);
                }
            }

            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.wrong_time_error_title))
                        .setMessage(message)
                        .setPositiveButton(mContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing
                            }
                        })
                        .create();
                this.alertDialog.show();
            }

        } else {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string.error))
                        .setMessage(mContext.getString(R.string.send_trips_error_text))
                        .setPositiveButton(mContext.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //nothing
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    private String getDurationString(long diffMilis) {
        //in minutes
        long duration = Math.abs(diffMilis / 1000) / 60;
        if (duration >= 60) {
            //return in hours
            int hours = (int) (duration / 60);
            int minutes = (int) (duration - hours * 60);
            return hours + " " + mContext.getString(R.string.time_h) + " " + minutes + " " + mContext.getString(R.string.time_min);
        } else {
            return duration + " " + mContext.getString(R.string.minutes);
        }
    }
}
