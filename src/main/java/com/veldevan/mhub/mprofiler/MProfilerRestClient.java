package com.veldevan.mhub.mprofiler;

import android.util.Base64;

import com.google.gson.JsonParseException;
import com.veldevan.mhub.logger.LogManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;

/**
 * Results are held in fields and returned together in one MProfilerResponse per call.
 */
class MProfilerRestClient {

    public enum RequestMethod {
        GET("GET"),
        POST("POST"),
        PUT("PUT"),
        DELETE("DELETE");

        private String name;

        RequestMethod(String name) {
            this.name = name;
        }

        String getName() {
            return name;
        }
    }

    /**
     * Milliseconds, so 60 s each for connecting and for reading.
     */
    private static final int TIMEOUT = 60000;
    private MProfilerError error;
    private String responseJson;
    private String serverTimestamp;

    /**
     * Send a GET request to the specified url
     *
     * @param url The url to send the HTTP GET to
     * @param username The username to authenticate the request with
     * @param password The password to authenticate the request with
     * @return A MProfilerResponse object containing the error, if any, or output of the HTTP GET
     */
    public MProfilerResponse execute(String url, String username, String password) {
        return this.execute(url, username, password, RequestMethod.GET);
    }

    /**
     * Send a HTTP request, without a Http Entity, to the specified url using the the specified
     * method
     *
     * @param url The url to send the HTTP request to
     * @param username The username to authenticate the request with
     * @param password The password to authenticate the request with
     * @param method The RequestMethod of the HTTP request
     * @return A MProfilerResponse object containing the error, if any, or output of the HTTP request
     */
    public MProfilerResponse execute(String url, String username, String password, RequestMethod method) {
        return this.execute(url, username, password, method, null);
    }

    /**
     * Send a HTTP request, with a Http Entity, to the specified url using the the specified
     * method
     *
     * @param url The url to send the HTTP request to
     * @param username The username to authenticate the request with
     * @param password The password to authenticate the request with
     * @param method The RequestMethod of the HTTP request
     * @param jsonContent The HttpContent of the HTTP request
     * @return A MProfilerResponse object containing the error, if any, or output of the HTTP request
     */
    public MProfilerResponse execute(String url, String username, String password, RequestMethod method, String jsonContent) {

        HttpsURLConnection connection = null;
        // Joined as "username:password" for the Basic Authorization header.
        String username_password = username + ":" + password;

        new LogManager().i("MProfilerClient", url);
        if(jsonContent != null)
            new LogManager().i("MProfilerClient", "Content: "+jsonContent);

        try {

            URL requestUrl = new URL (url);
            connection = (HttpsURLConnection) requestUrl.openConnection();

            // Headers
            connection.setRequestProperty ("Content-Type", "application/json");

            connection.setReadTimeout(TIMEOUT);
            connection.setConnectTimeout(TIMEOUT);

            // Current device time, formatted in GMT by getRFC822StringFromDate.
            connection.setRequestProperty ("X-SCP-Date", getRFC822StringFromDate(new Date()));
            connection.setRequestProperty ("Authorization", "Basic " + Base64.encodeToString(username_password.getBytes(), Base64.NO_WRAP));

            connection.setRequestMethod(method.getName());

            // A body is written only for POST or PUT with content; setDoOutput must come before
            // getOutputStream or the stream cannot be opened.
            if((method == RequestMethod.POST || method == RequestMethod.PUT) && jsonContent != null) {
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.writeBytes(jsonContent);
                wr.flush();
                wr.close();

            }

            // If a body was written, the connection is already open and this call has no effect.
            connection.connect();

            int statusCode = connection.getResponseCode();

            // Read before branching so the finally block can stamp it on any error.
            serverTimestamp = connection.getHeaderField("Date");

            new LogManager().i("MProfilerClient","Response code: "+statusCode+", Server date: "+serverTimestamp);

            if(statusCode == 201 || statusCode == 200) {
                responseJson = convertStreamToString(connection.getInputStream());
            } else if((statusCode / 100) == 4 || (statusCode / 100) == 5) {
                error = MProfilerError.fromJSON(convertStreamToString(connection.getErrorStream()));
                if (error == null) { // ensure that we always return an error
                    error = new MProfilerError("UnknownError", "Status Code:" + statusCode);
                }
            }
        } catch(MalformedURLException e) {
            error = new MProfilerError("MalformedURLException", e.getMessage());
            new LogManager().e("MProfilerClient", e.getMessage());
        } catch(IOException e) {
            error = new MProfilerError("IOException", e.getMessage());
            new LogManager().e("MProfilerClient", e.getMessage());
        } catch(JsonParseException e) {
            error = new MProfilerError("JsonParseException", e.getMessage());
            new LogManager().e("MProfilerClient", e.getMessage());
        } catch(Exception e) {
            error = new MProfilerError("UnknownError", e.getMessage());
            new LogManager().e("MProfilerClient", e.getMessage());
        } finally {
            // Close connection
            if(connection != null) {
                connection.disconnect();
            }
            // Lets callers compare device time with the server's Date header.
            if(error != null) {
                error.ServerTimestamp = serverTimestamp;
            }

        }

        new LogManager().i("MProfilerClient","Response: "+responseJson);
        return new MProfilerResponse(error, responseJson);
    }

    //************************************************************************
    //*********************** Private methods ********************************
    //************************************************************************

    private String convertStreamToString(InputStream is) {
        // readLine drops line breaks, so lines are joined with no separator. On a read failure,
        // error is set and the text read so far is returned.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            is.close();
        } catch (IOException e) {
            error = new MProfilerError("ParseException", "Could not parse Input Stream");
            new LogManager().e("MProfilerClient", "Could not parse Input Stream");
        }

        return sb.toString();
    }

    private String getRFC822StringFromDate(Date date) {
        // Locale.US keeps day and month names in English whatever the device locale is. The zone
        // is set to GMT to match the literal 'GMT' suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

        return sdf.format(date);
    }
}
