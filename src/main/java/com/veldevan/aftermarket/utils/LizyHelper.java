/*
 * Builds a spoken daily summary on a background task and hands it to the speech manager on the
 * main thread. Both public entry points start an AsyncGetSpeechData, which picks a vehicle,
 * fetches today's trips from the portal, deletes local delivered trips the portal already reports,
 * and counts unsent trips and trips finished today. It then fetches feedback since yesterday and
 * fills a Bundle step by step through nested callbacks. The finished Bundle reaches the listener
 * only at the end of the second request. The listener then posts it to the main looper, either to
 * be spoken or to start a foreground trip.
 */
package com.veldevan.aftermarket.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.models.DrivingFeedback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.models.ResultList;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.lizy.LizyManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class LizyHelper {

    /**
     * Speaks the summary, honouring the eight-hour gap unless skipThreshold is true. If the gap
     * has not passed, nothing is fetched, the listener is never called and nothing is spoken.
     */
    public void generateSpeech(final Context context, DatabaseHelper databaseHelper, boolean skipThreshold) {
        new AsyncGetSpeechData(databaseHelper, skipThreshold, new AsyncGetSpeechDataListener() {
            @Override
            public void finishedWithResultString(final Bundle speech) {
                // Posting to the main looper makes sure the speech manager is always called on the
                // main thread, whatever thread delivered the portal response.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LizyManager.Companion.getInstance(context).speak(speech);
                    }
                });
            }
        }).execute();
    }

    /**
     * Always bypasses the time threshold, and passes the summary to startForegroundTrip instead of
     * speak.
     */
    public void generateTripStartApprovalMessage(final Context context, DatabaseHelper databaseHelper) {
        new AsyncGetSpeechData(databaseHelper, true, new AsyncGetSpeechDataListener() {
            @Override
            public void finishedWithResultString(final Bundle speech) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        LizyManager.Companion.getInstance(context).startForegroundTrip(speech);
                    }
                });
            }
        }).execute();
    }

    /**
     * An AsyncTask runs once per instance. mTripNumber is set and incremented inside the trips
     * callback and read there, before the feedback request starts.
     */
    private class AsyncGetSpeechData extends AsyncTask<Void, Void, Void> {

        private AsyncGetSpeechDataListener mCallback;
        private int mTripNumber = 0;
        private DatabaseHelper mDatabaseHelper;
        private boolean mIgnoreTimeThreshold;

        private AsyncGetSpeechData(DatabaseHelper databaseHelper, boolean ignoreTimeThreshold, AsyncGetSpeechDataListener asyncGetSpeechDataListener) {
            mDatabaseHelper = databaseHelper;
            mCallback = asyncGetSpeechDataListener;
            mIgnoreTimeThreshold = ignoreTimeThreshold;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            // A missing key reads as 0, so a first run always passes the check below. The
            // threshold is 1000*60*60*8 = 28,800,000 ms.
            long lastSpeechTime = sharedPref.getLong("LastSpeechTime", 0);

            // Only trigger speech after 8 hours
            if (mIgnoreTimeThreshold || System.currentTimeMillis() - lastSpeechTime > (1000 * 60 * 60 * 8)) {
                InsuredVehicleTable insuredVehicleTable = new InsuredVehicleTable(MyApplication.getInstance());
                InsuredVehicle[] insuredVehicles = insuredVehicleTable.getAll();
                insuredVehicleTable.dispose();

                // This is the app's stored vehicle id. It stays in use when no listed vehicle
                // qualifies in the loop below.
                int tempVehicleId = MyApplication.getInstance().getInsuredVehicleId();

                // The first vehicle that is both a smart-drive vehicle and has all permissions
                // granted is chosen, and the loop stops there.
                for (InsuredVehicle v : insuredVehicles) {
                    if (v.isSmartDriveVehicle() && v.userHasAllPermissionsGranted()) {
                        tempVehicleId = v.getPolicyVehicleUnitId();
                        break;
                    }
                }

                // Copied into a final local so both anonymous listeners below can capture it.
                final int vehicleId = tempVehicleId;

                final DateTime endDate = DateTime.now();
                // The trip window runs from local midnight today up to now.
                final DateTime startDate = endDate.withTimeAtStartOfDay();

                new PortalApi().getTripsWithEvents(vehicleId, startDate, endDate, ResponseMode.AUTO, new ResponseListener() {
                    @Override
                    public void responseReceived(ServiceResponse response) {
                        Bundle speech = new Bundle();
                        speech.putBoolean("sayGreeting", true);

                        ArrayList<Trip> trips = new ArrayList<>();

                        if (response.isSuccess()) {
                            EntityList<Trip> eventList = ((EntityList<Trip>) response.result);
                            if (eventList != null && eventList.Data != null) {
                                // Only trips kept by Trip.filterTrips are counted and matched
                                // against local ones.
                                trips = Trip.filterTrips(eventList.Data);
                            }

                            // If the request failed, this block is skipped and mTripNumber stays 0
                            // before local trips are added below.
                            mTripNumber = trips.size();

                            if (mDatabaseHelper != null) {
                                // A local delivered trip matches a portal trip when both its start
                                // and its end equal the portal trip's local timestamps. Only the
                                // first match for each portal trip is deleted.
                                List<com.veldevan.mhub.models.Trip> allDeliveredTrips = mDatabaseHelper.getAllDeliveredTrips();

                                for (Trip pbTrip : trips) {
                                    for (com.veldevan.mhub.models.Trip trip : allDeliveredTrips) {
                                        if (trip.tripStart.isEqualToDate(pbTrip.StartLocalTimestamp) &&
                                                trip.tripEnd.isEqualToDate(pbTrip.EndLocalTimestamp)) {
                                            mDatabaseHelper.deleteTrip(trip);
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        int unsentTrips = 0;

                        if (mDatabaseHelper != null) {

                            // A null list leaves unsentTrips at 0.
                            List<com.veldevan.mhub.models.Trip> allFinishedAndUnsentTrips = mDatabaseHelper.getAllFinishedAndUnsentTrips();
                            if (allFinishedAndUnsentTrips != null) {
                                unsentTrips = allFinishedAndUnsentTrips.size();
                            }

                            // Local finished trips that started on today's date are added
                            // on top of the portal count.
                            List<com.veldevan.mhub.models.Trip> allFinishedTrips = mDatabaseHelper.getAllFinishedTrips();
                            if (allFinishedTrips != null) {
                                for (com.veldevan.mhub.models.Trip trip: allFinishedTrips) {
                                    // Comparing both day-of-year and year keeps the same date in
                                    // an earlier year from counting. For example, 3 portal trips
                                    // plus 2 local finished trips started today give a tripNumber
                                    // of 5.
                                    if (trip.startTime.getDayOfYear() == DateTime.now().getDayOfYear()
                                            && trip.startTime.getYear() == DateTime.now().getYear()) {
                                        mTripNumber ++;
                                    }
                                }
                            }
                        }

                        speech.putInt("tripNumber", mTripNumber);
                        speech.putInt("unsentTrips", unsentTrips);

                        // The feedback window is wider than the trip window: it runs from midnight
                        // yesterday to now, so at 15:00 it covers 39 hours.
                        DateTime startDate2 = endDate.minusDays(1).withTimeAtStartOfDay();

                        new PortalApi().getFeedback(vehicleId, DrivingSummary.Span.Custom, startDate2,
                                endDate, ResponseMode.AUTO, new ResponseListener() {
                                    @Override
                                    public void responseReceived(ServiceResponse response) {
                                        if (response.isSuccess()) {
                                            ResultList<DrivingFeedback> drivingFeedback = ((ResultList<DrivingFeedback>) response.result);
                                            if (drivingFeedback != null && drivingFeedback.Items != null) {
                                                // Every item is scanned, so if several carry the
                                                // key, the last one's description is kept. If none
                                                // does, the key is absent from the Bundle.
                                                for (int i = 0; i < drivingFeedback.Items.length; i++) {
                                                    if (drivingFeedback.Items[i].Key != null && drivingFeedback.Items[i].Key.equals("GaugeLow_Green.png")) {
                                                        speech.putString("voiceControlFeedbackMessage", drivingFeedback.Items[i].Description);
                                                    }
                                                }
                                            }
                                        }

                                        // Runs whether or not the feedback request succeeded, so a
                                        // failed feedback call still delivers the greeting and the
                                        // trip counts.
                                        if (mCallback != null) {
                                            mCallback.finishedWithResultString(speech);
                                        }
                                    }
                                });
                    }
                });
            }
            return null;
        }
    }

    /**
     * Receives the Bundle once both portal requests have completed.
     */
    private interface AsyncGetSpeechDataListener {
        void finishedWithResultString(Bundle speech);
    }
}
