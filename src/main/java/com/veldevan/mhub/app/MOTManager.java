/*
 * Works out how a trip is travelled by checking its location fixes against map images and
 * elevation data. Each fix becomes an MOTRequest of one of three types, which goes into the trip's
 * request buffer and is handed to an AsyncTask. Static map images are loaded with Glide, and their
 * pixels are counted against colour ranges for water, railway or transit stops, while fast fixes
 * get an elevation lookup. A successful task adds its result to the trip's MOT report and deletes
 * the request. A failed one saves its raised retry count so a handler loop can run it again,
 * mRunningRequests stops a request from being queued twice, and a slower loop tracks connectivity
 * so no task does work while offline.
 */
package com.veldevan.mhub.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.R;
import com.veldevan.mhub.connection.GoogleAPIClient;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.RequestType;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTLocation;
import com.veldevan.mhub.models.MOTRequest;
import com.veldevan.mhub.models.MOTStaticMapReport;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.utils.ConnectionStatus;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Process-wide singleton. The constructor starts two handler loops that reschedule themselves, and
 * nothing in this class stops them.
 */
public class MOTManager {
    /**
     * Static map query for water and railway checks. Labels, airports, points of interest, roads
     * and administrative features are hidden, and water and transit are recoloured, so pixels can
     * be sorted by colour. A 3x3 size at scale 2 gives a 6x6 image, which matches mapDimension in
     * WaterAndRailwayCheckTask. {0} and {1} are latitude and longitude, and {2} is the key.
     */
    private static final String URL = "staticmap?scale=2&center={0},{1}&zoom=13&size=3x3&sensor=false&visual_refresh=true&style=feature:water%7Ccolor:0x00FF00&style=element:labels%7Cvisibility:off&style=feature:transit.station.airport%7Cvisibility:off&style=feature:transit%7Ccolor:0x0000FF&style=feature:poi%7Cvisibility:off&style=feature:road%7Cvisibility:off&style=feature:administrative%7Cvisibility:off&key={2}";
    /**
     * Static map query for stop checks at zoom 16. It asks for a 45x45 image at scale 1, with
     * labels, points of interest and general transit hidden but transit station icons kept and
     * recoloured.
     */
    private static final String STOPS_URL = "staticmap?scale=1&center={0},{1}&zoom=16&size=45x45&sensor=false&visual_refresh=true&style=feature:water%7Cvisibility:on&style=feature:transit%7Cvisibility:off&style=feature:poi%7Cvisibility:off&style=element:labels%7Cvisibility:off&style=feature:transit.station%7Celement:labels.icon%7Ccolor:0xFF0000%7Cvisibility:on&key={2}";
    private static final String API_KEY = "YOUR_GOOGLE_MAPS_API_KEY";
    private static final String TAG = MOTManager.class.getSimpleName();
    /**
     * A request whose retries counter is above this value is deleted instead of rerun. Each
     * attempt raises the counter before it runs, so attempts start at counts 0, 1 and 2, three in
     * all, and the request is dropped once the counter reads 3.
     */
    private static final int MAX_RETRY_COUNT = 2;
    /**
     * Period in milliseconds of the pending request loop.
     */
    private static final int RETRY_TIME_THRESHOLD = 3000;
    /**
     * Period in milliseconds of the connectivity poll, which is five minutes.
     */
    private static final int CONNECTION_STATUS_CHECK_RETRY_TIME_THRESHOLD = 300000;
    private static MOTManager mInstance = null;
    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Starts true so requests made before the first poll are not held back. Only
     * networkStatusChanged writes it, and the background tasks read it.
     */
    private boolean mIsConnected = true;
    // Requests that have a task queued or running, keyed by type and location
    private final Set<String> mRunningRequests = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Bound to the looper of the thread that first calls getInstance, so that thread must have a
     * looper. Both loops and the pending checks they start run on it.
     */
    private Handler handler = new Handler();
    private Runnable retryRequestTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before the work, so the loop keeps ticking while offline and simply
            // skips the check.
            handler.postDelayed(retryRequestTask, RETRY_TIME_THRESHOLD);

            if (mIsConnected) {
                checkPendingRequests();
            }
        }
    };
    private Runnable checkConnectionTask = new Runnable() {
        @Override
        public void run() {
            // The first run is posted by the constructor, so the real connectivity state replaces
            // the optimistic default soon after start.
            handler.postDelayed(checkConnectionTask, CONNECTION_STATUS_CHECK_RETRY_TIME_THRESHOLD);

            boolean isOnline = ConnectionStatus.getInstance(mContext).isOnline();
            networkStatusChanged(isOnline);
        }
    };

    /**
     * Gets the shared ORMLite helper for the application context and posts the first run of each
     * loop. The connectivity check runs first because it is posted first.
     */
    private MOTManager(Context mContext) {
        this.mContext = mContext;
        mDatabaseHelper = OpenHelperManager.getHelper(this.mContext, DatabaseHelper.class);

        handler.post(checkConnectionTask);
        handler.post(retryRequestTask);
    }

    /**
     * Creates the singleton lazily under the class lock and keeps the application context rather
     * than the caller's context. Later calls ignore their argument.
     */
    public static synchronized MOTManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MOTManager(context.getApplicationContext());
        }

        return mInstance;
    }

    /**
     * Queues a water and railway check for every fix, and also an aircraft check when the fix is
     * fast enough. Each key goes into mRunningRequests before its task starts, so the pending loop
     * will not queue a second task for it while this one is alive.
     */
    public void analyzeLocation(Location location, Trip trip) {
        MOTLocation newLocation = new MOTLocation(location);
        MOTRequest request = new MOTRequest(RequestType.WaterAndRailway, trip.motReport, newLocation);
        trip.motReport.requestBuffer.add(request);
        mRunningRequests.add(requestKey(request));
        new WaterAndRailwayCheckTask().execute(request);

        // getSpeed is in metres per second and returns 0 when the fix has no speed, so slow fixes
        // and fixes without a speed never trigger an elevation lookup.
        if (location.getSpeed() > 55.555557f) {
            MOTRequest aircraftRequest = new MOTRequest(RequestType.Aircraft, trip.motReport, new MOTLocation(location));
            trip.motReport.requestBuffer.add(aircraftRequest);
            mRunningRequests.add(requestKey(aircraftRequest));
            new AircraftCheckTask().execute(aircraftRequest);
        }
    }

    /**
     * Queues one stop check at the moment the device comes to rest. The current fix must be
     * stationary or flagged by stopDetected, and the previous fix must be moving or absent. For
     * example, speeds 4.2 then 0 queue a check, but 0 then 0 do not, so a long wait gives one
     * request rather than one per fix. A null location is ignored.
     */
    public void analyzeLocationForStops(final Location location, final Location lastLocation, final Trip trip, final boolean stopDetected) {
        if (location != null && (location.getSpeed() == 0 || stopDetected) && (lastLocation == null || lastLocation.getSpeed() > 0)) {
            MOTLocation newLocation = new MOTLocation(location);
            MOTRequest request = new MOTRequest(RequestType.Stop, trip.motReport, newLocation);
            trip.motReport.requestBuffer.add(request);
            mRunningRequests.add(requestKey(request));
            new PublicStopsCheckTask().execute(request);
        }
    }

    /**
     * Rescans the stored requests of every trip by type and restarts those not already running. It
     * runs each RETRY_TIME_THRESHOLD while connected, and once more when the network comes back.
     */
    public void checkPendingRequests() {
        List<Trip> trips = mDatabaseHelper.getAllTrips();
        if (trips != null) {
            for (Trip trip : trips) {
                checkWaterAndRailwayPendingRequests(trip);
                checkAircraftPendingRequests(trip);
                checkStopPendingRequests(trip);
            }
        }
    }

    private void checkWaterAndRailwayPendingRequests(Trip trip) {
        List<MOTRequest> requests = mDatabaseHelper.getAllWaterAndRailwayRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // retries counts the attempts already started; see MAX_RETRY_COUNT.
                if (request.retries <= MAX_RETRY_COUNT) {
                    // add returns false while a task with the same key is queued or running, so
                    // that request is skipped on this pass.
                    if (mRunningRequests.add(requestKey(request))) {
                        new WaterAndRailwayCheckTask().execute(request);
                    }
                } else {
                    // The request is removed without any report, so its position adds nothing to
                    // the trip's result.
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    private void checkAircraftPendingRequests(Trip trip) {
        List<MOTRequest> requests = mDatabaseHelper.getAllAircraftRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // Same retry and duplicate rules as the water and railway pass.
                if (request.retries <= MAX_RETRY_COUNT) {
                    if (mRunningRequests.add(requestKey(request))) {
                        new AircraftCheckTask().execute(request);
                    }
                } else {
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    private void checkStopPendingRequests(Trip trip) {
        List<MOTRequest> requests = mDatabaseHelper.getAllPublicStopRequests(trip.motReport);
        if (requests != null) {
            for (MOTRequest request : requests) {
                // Same retry and duplicate rules as the water and railway pass.
                if (request.retries <= MAX_RETRY_COUNT) {
                    if (mRunningRequests.add(requestKey(request))) {
                        new PublicStopsCheckTask().execute(request);
                    }
                } else {
                    new LogManager().i(TAG, "Retry limit has been reached. Deleting item...");
                    mDatabaseHelper.deleteMOTRequest(request);
                }
            }
        }
    }

    /**
     * Joins the type with the exact latitude and longitude. Two requests of the same type at the
     * same position share a key even if they are different rows, so the second one waits until the
     * first is released.
     */
    private String requestKey(MOTRequest request) {
        return request.requestType + ":" + request.location.latitude + "," + request.location.longitude;
    }

    /**
     * Called from onPostExecute and onCancelled once a task ends. The null check covers a task
     * cancelled before doInBackground stored its request.
     */
    private void releaseRequest(MOTRequest request) {
        if (request != null) {
            mRunningRequests.remove(requestKey(request));
        }
    }

    /**
     * Finds a result for this exact position already in the trip's report, so the task can drop
     * the request instead of downloading again. Coordinates are compared with ==, so only
     * identical values match. Aircraft reports count only when they were successful and have a
     * location.
     */
    private boolean reportAlreadyExists(MOTRequest request) {
        if (request.requestType == RequestType.WaterAndRailway || request.requestType == RequestType.Stop) {
            for (MOTStaticMapReport report : request.report.staticMapReports) {
                if (report.location.longitude == request.location.longitude &&
                        report.location.latitude == request.location.latitude &&
                        report.requestType == request.requestType) {
                    return true;
                }
            }
        } else if (request.requestType == RequestType.Aircraft) {
            for (MOTAircraftReport report : request.report.aircraftReports) {
                if (report.requestSuccessful && report.location != null &&
                        report.location.longitude == request.location.longitude &&
                        report.location.latitude == request.location.latitude) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Acts only on a real change. Getting the network back retries pending work at once instead of
     * waiting for the next tick.
     */
    private void networkStatusChanged(boolean isConnected) {
        if (mIsConnected != isConnected) {
            mIsConnected = isConnected;

            if (!isConnected) {
                new LogManager().i(TAG, "Network connection lost");
            } else {
                new LogManager().i(TAG, "Network connected");
                checkPendingRequests();
            }
        }
    }

    /**
     * Blocks until Glide has loaded the image as a mapDimension square, which is why it is only
     * called inside doInBackground. On success the pixels are also stored in the report as PNG
     * bytes. On interruption or a load failure, which Glide reports as an ExecutionException, it
     * returns null and leaves imageBytes unset, and callers treat that as a failed attempt.
     */
    private Bitmap getBitmapFromURL(final String url, final int mapDimension, final MOTStaticMapReport report) {
        Bitmap bitmap = null;
        // The API key is masked so it never ends up in the log
        Log.i(TAG, "imageUrl:" + url.replace(API_KEY, "***"));
        try {
            bitmap = Glide.with(mContext)
                    .asBitmap()
                    .load(url)
                    .into(mapDimension, mapDimension)
                    .get();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality value, so the stored bytes keep the exact
            // pixels that were counted.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            report.imageBytes = byteArray;
        } catch (InterruptedException | ExecutionException e) {
            Log.e(TAG, "getBitmapFromURL() error", e);
        }

        return bitmap;
    }

    /**
     * Loads the stop map for one Stop request and counts how many pixels in a centre square fall
     * inside the stop colour range.
     */
    private class PublicStopsCheckTask extends AsyncTask<MOTRequest, Void, MOTStaticMapReport> {
        /**
         * Kept so the key is released in onPostExecute or onCancelled, whichever path
         * doInBackground takes.
         */
        private MOTRequest mRequest;

        @Override
        protected MOTStaticMapReport doInBackground(MOTRequest... requests) {
            // Stored before the connectivity check so the offline path still releases the key.
            mRequest = requests[0];
            // When offline, the request is left unchanged with the same retry count, so the
            // pending loop takes it up later without using up an attempt.
            if (mIsConnected) {
                MOTRequest request = requests[0];
                if (reportAlreadyExists(request)) {
                    // The position is already covered, so the request is dropped without costing
                    // an attempt.
                    mDatabaseHelper.deleteMOTRequest(request);
                    return null;
                }

                final int mapDimension = 45;
                request.inProgress = true;
                // Raised before the download so the value saved on failure already includes this
                // attempt.
                request.retries++;
                MOTStaticMapReport report = new MOTStaticMapReport(request);
                // Coordinates are passed as strings because MessageFormat would otherwise format
                // numbers with locale grouping and three fraction digits, turning 52.123456 into
                // 52.123.
                String imageUrl = GoogleAPIClient.getBaseUrl(mContext) + MessageFormat.format(STOPS_URL, String.valueOf(request.location.latitude), String.valueOf(request.location.longitude), API_KEY);
                Bitmap image = getBitmapFromURL(imageUrl, mapDimension, report);

                if (image != null) {
                    // Matches the 20x20 sample square below, not the whole image.
                    report.totalPixels = 400;
                    // Only the 20x20 square in the middle of the map is checked
                    final int publicTransporationSquareStart = (image.getWidth() - 20) / 2;
                    final int puclicTransportationSquareEnd = (image.getHeight() - 20) / 2;
                    for (int y = publicTransporationSquareStart; y < publicTransporationSquareStart + 20; y++) {
                        for (int x = puclicTransportationSquareEnd; x < puclicTransportationSquareEnd + 20; x++) {
                            int pixel = image.getPixel(y, x);

                            int redValue = Color.red(pixel);
                            int blueValue = Color.blue(pixel);
                            int greenValue = Color.green(pixel);

                            // A pixel counts only when its red, green and blue values each lie
                            // between the start and end colours, inclusive.
                            int publicTransportStartColor = ContextCompat.getColor(mContext, R.color.public_transport_stop_range_start_color);
                            int publicTransportEndColor = ContextCompat.getColor(mContext, R.color.public_transport_stop_range_end_color);

                            if (redValue >= Color.red(publicTransportStartColor) && redValue <= Color.red(publicTransportEndColor) &&
                                    blueValue >= Color.blue(publicTransportStartColor) && blueValue <= Color.blue(publicTransportEndColor) &&
                                    greenValue >= Color.green(publicTransportStartColor) && greenValue <= Color.green(publicTransportEndColor)) {
                                report.publicTransportPixels++;
                            }
                        }
                    }
                    // The report joins the trip's report, which is saved, and the request row is
                    // deleted, so the pending loop will not see it again.
                    report.requestSuccessful = true;
                    request.inProgress = false;
                    request.report.staticMapReports.add(report);
                    mDatabaseHelper.updateMOTReport(request.report);
                    mDatabaseHelper.deleteMOTRequest(request);

                    Log.i(TAG, "LatLong:" + request.location.latitude + "," + request.location.longitude + " publicPixels:" + report.publicTransportPixels);
                    Log.i(TAG, "public:" + request.report.getCurrentPublicTransportationPossibility() * 100 + "%");
                } else {
                    // The unused report row is removed, and the request is saved with its raised
                    // retry count for the next pass.
                    report.requestSuccessful = false;
                    request.inProgress = false;
                    Log.i(TAG, "Try No:" + request.retries + " failed");
                    Log.i(TAG, "Image download error:" + imageUrl.replace(API_KEY, "***"));
                    mDatabaseHelper.deleteMOTStaticMapReport(report);
                    mDatabaseHelper.updateMOTRequest(request);
                }
                // onPostExecute ignores this value and only releases the key.
                return report;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MOTStaticMapReport motStaticMapReport) {
            super.onPostExecute(motStaticMapReport);
            releaseRequest(mRequest);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            releaseRequest(mRequest);
        }
    }

    /**
     * Checks one fast fix by asking GoogleAPIClient for elevation data. The returned report's
     * requestSuccessful flag decides whether it is kept.
     */
    private class AircraftCheckTask extends AsyncTask<MOTRequest, Void, MOTAircraftReport> {
        private MOTRequest mRequest;

        @Override
        protected MOTAircraftReport doInBackground(MOTRequest... requests) {
            mRequest = requests[0];
            if (mIsConnected) {
                MOTRequest request = requests[0];
                if (reportAlreadyExists(request)) {
                    mDatabaseHelper.deleteMOTRequest(request);
                    return null;
                }

                request.inProgress = true;
                request.retries++;

                GoogleAPIClient googleAPIClient = new GoogleAPIClient();
                MOTAircraftReport report = googleAPIClient.getElevation(request, mContext);

                if (report.requestSuccessful) {
                    request.inProgress = false;
                    // On success the report is added to the trip's report, which is saved, and the
                    // request row is deleted.
                    request.report.aircraftReports.add(report);
                    mDatabaseHelper.updateMOTReport(request.report);
                    mDatabaseHelper.deleteMOTRequest(request);

                    Log.i(TAG, "airplane:" + report.report.getCurrentAirplaneTripPossibility()*100 + "%");
                } else {
                    report.requestSuccessful = false;
                    request.inProgress = false;
                    Log.i(TAG, "Try No:" + request.retries + " failed");
                    // The report row is dropped and the request is saved with its raised retry
                    // count, as in the stop task.
                    mDatabaseHelper.deleteMOTAircraftReport(report);
                    mDatabaseHelper.updateMOTRequest(request);
                }
                return report;
            }
            return null;
        }

        @Override
        protected void onPostExecute(MOTAircraftReport motAircraftReport) {
            super.onPostExecute(motAircraftReport);
            releaseRequest(mRequest);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            releaseRequest(mRequest);
        }
    }

    /**
     * Loads the 6x6 water and railway map for one request and counts each pixel as water, railway
     * or neither.
     */
    private class WaterAndRailwayCheckTask extends AsyncTask<MOTRequest, Void, Void> {
        private MOTRequest mRequest;

        @Override
        protected Void doInBackground(MOTRequest... requests) {
            mRequest = requests[0];
            if (mIsConnected) {
                MOTRequest request = requests[0];
                if (reportAlreadyExists(request)) {
                    mDatabaseHelper.deleteMOTRequest(request);
                    return null;
                }

                // Must match the 3x3 size at scale 2 in URL.
                final int mapDimension = 6;
                request.inProgress = true;
                request.retries++;
                MOTStaticMapReport report = new MOTStaticMapReport(request);
                String imageUrl = GoogleAPIClient.getBaseUrl(mContext) + MessageFormat.format(URL, String.valueOf(request.location.latitude), String.valueOf(request.location.longitude), API_KEY);
                Bitmap image = getBitmapFromURL(imageUrl, mapDimension, report);

                if (image != null) {
                    // 36 for a 6x6 image, since every pixel is sampled.
                    report.totalPixels = image.getWidth() * image.getHeight();

                    for (int y = 0; y < image.getWidth(); y++) {
                        for (int x = 0; x < image.getHeight(); x++) {
                            int pixel = image.getPixel(y, x);

                            int redValue = Color.red(pixel);
                            int blueValue = Color.blue(pixel);
                            int greenValue = Color.green(pixel);

                            int waterStartColor = ContextCompat.getColor(mContext, R.color.water_range_start_color);
                            int waterEndColor = ContextCompat.getColor(mContext, R.color.water_range_end_color);
                            int railwayStartColor = ContextCompat.getColor(mContext, R.color.railway_range_start_color);
                            int ralwayEndColor = ContextCompat.getColor(mContext, R.color.railway_range_end_color);

                            // Water is tested first, so a pixel that fits both ranges counts only
                            // as water.
                            if (redValue >= Color.red(waterStartColor) && redValue <= Color.red(waterEndColor) &&
                                    blueValue >= Color.blue(waterStartColor) && blueValue <= Color.blue(waterEndColor) &&
                                    greenValue >= Color.green(waterStartColor) && greenValue <= Color.green(waterEndColor)) {
                                report.waterPixels++;
                            } else if (redValue >= Color.red(railwayStartColor) && redValue <= Color.red(ralwayEndColor) &&
                                    blueValue >= Color.blue(railwayStartColor) && blueValue <= Color.blue(ralwayEndColor) &&
                                    greenValue >= Color.green(railwayStartColor) && greenValue <= Color.green(ralwayEndColor)) {
                                report.railwayPixels++;
                            }
                        }
                    }
                    report.requestSuccessful = true;
                    request.inProgress = false;
                    Log.i(TAG, "LatLong:" + request.location.latitude + "," + request.location.longitude + " totalPixels:" + report.totalPixels + " waterPixels:" + report.waterPixels + " railwayPixels:" + report.railwayPixels);

                    Log.i(TAG, "water:" + request.report.getCurrentWaterTripPossibility()*100 + "% railway:" + request.report.getCurrentRailwayTripPossibility()*100 + "%");
                    // The report is added only after the possibility log above. The report is then
                    // saved and the request deleted.
                    request.report.staticMapReports.add(report);
                    mDatabaseHelper.updateMOTReport(request.report);
                    mDatabaseHelper.deleteMOTRequest(request);
                } else {
                    // The unused report row is removed, and the request is saved with its raised
                    // retry count for the next pass.
                    report.requestSuccessful = false;
                    request.inProgress = false;
                    Log.i(TAG, "Try No:" + request.retries + " failed");
                    Log.i(TAG, "Image download error:" + imageUrl.replace(API_KEY, "***"));
                    mDatabaseHelper.deleteMOTStaticMapReport(report);
                    mDatabaseHelper.updateMOTRequest(request);
                }
            }
            // Returns null on every path; the task's only output is what it wrote to the database.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Frees the key so later passes may queue this position again if its request is still
            // stored.
            releaseRequest(mRequest);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            releaseRequest(mRequest);
        }
    }
}
