/*
 * Fetches the ground elevation for a request's location from the Google Elevation web service and
 * turns it into a report. getElevation hands off to getAirportReport, which builds the URL with
 * getBaseUrl, makes a blocking HTTPS GET and reads the body with convertStreamToString. It then
 * fills a report copied from the request. getBaseUrl picks the China host when the network country
 * is CN. Any HTTP, I/O or JSON failure is only logged, and the report is returned without its
 * elevation fields set.
 */
package com.veldevan.mhub.connection;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veldevan.mhub.models.MOTAircraftReport;
import com.veldevan.mhub.models.MOTRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAPIClient {
    private static final String TAG = "GoogleRestClient";
    private static final String BASE_URL = "https://maps.googleapis.com/maps/api/";
    private static final String CHINA_BASE_URL = "https://maps.google.cn/maps/api/";
    private static final String ELEVATION_API_URL = "elevation/json?locations={0},{1}&key={2}";
    private static final String API_KEY = "YOUR_GOOGLE_API_KEY";

    public MOTAircraftReport getElevation(MOTRequest request, Context ctx) {
        return getAirportReport(request, ctx);
    }

    private MOTAircraftReport getAirportReport(MOTRequest request,Context ctx) {
        // The coordinates go through String.valueOf so that MessageFormat does not apply locale
        // number formatting, such as grouping separators, to the doubles.
        String fullURL = getBaseUrl(ctx) + MessageFormat.format(ELEVATION_API_URL,
                String.valueOf(request.location.latitude), String.valueOf(request.location.longitude), API_KEY);

        // The result starts as a report built from request.report, so the caller gets a report
        // back even when the lookup fails.
        MOTAircraftReport report = new MOTAircraftReport(request.report);
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(fullURL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();
            int connectionStatus = conn.getResponseCode();
            // Only 200 and 201 bodies are parsed. Any other status is logged and the report is
            // returned unchanged.
            if (connectionStatus == 201 || connectionStatus == 200) {
                String response = convertStreamToString(conn.getInputStream());
                JSONObject jAirport = new JSONObject(response);
                Log.i(TAG, jAirport.toString());
                if (jAirport.has("status") && jAirport.getString("status").equals("OK")) {
                    // Only the first result is read, which matches the single location placed in
                    // the URL.
                    JSONObject result = jAirport.getJSONArray("results").getJSONObject(0);
                    double elevation = result.getDouble("elevation");
                    double resolution = result.getDouble("resolution");

                    report.requestSuccessful = true;
                    // Negative elevations are clamped to zero, so -12.5 is stored as 0.
                    report.elevation = elevation < 0 ? 0 : elevation;
                    report.resolution = resolution;

                    // This is the height above ground: an altitude of 350 over an elevation of 120
                    // gives 230. When the elevation was clamped to 0, the altitude passes through
                    // unchanged.
                    report.relativeAltitude = request.location.altitude - report.elevation;
                    Log.i(TAG,"elevation:"+report.elevation+" resolution:"+report.resolution);
                }
                else {
                    Log.e(TAG, "Google API error: " + jAirport.getString("status"));
                }
            } else {
                Log.e(TAG, "Connection error: " + connectionStatus);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON parsing error: " + e.getLocalizedMessage());
        } finally {
            // conn is still null if the URL or openConnection throws, so this check avoids a
            // NullPointerException while still releasing any connection that was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return report;
    }

    /**
     * Reads the body line by line. readLine drops the line breaks, which JSON parsing tolerates.
     * On an I/O error, the text read so far is returned.
     */
    private String convertStreamToString(InputStream is) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();

            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
            return sb.toString();
        }

    /**
     * Any country code other than CN selects the global host, including the empty string that
     * getCountryCode returns on failure.
     */
    public static String getBaseUrl(Context ctx) {
        String countryCode = getCountryCode(ctx);
        if ("CN".equals(countryCode))
            return CHINA_BASE_URL;
        else
            return BASE_URL;
    }

    private static String getCountryCode(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // An exception here, for example from a missing telephony service, falls through to
            // the empty string.
            String countryCode = tm.getNetworkCountryIso().toUpperCase();
            return countryCode;
        } catch (Exception e) {
        }
        return "";
    }


}
