/*
 * Sends HTTPS requests to the configured server and turns each reply into a ServiceResponse, with
 * a SQLite-backed cache for GET results. Every request method opens a connection with
 * getConnection, sets headers and timeouts, writes an optional body with writeOutputStream, then
 * calls connect. connect maps the status code to a ServiceError and, on success, uses readStream
 * to fill responseJson or response according to returnType. These results live in instance fields
 * that callers read right after connect, so one RestClient carries the state of its latest call.
 * The main execute path checks the cache first, stores successful GETs, and on an authentication
 * error logs in again and repeats the request once through repeatTheRequest.
 */
package com.veldevan.aftermarket.apiclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.dal.ApiResponseTable;
import com.veldevan.aftermarket.models.AmazonAuthListener;
import com.veldevan.aftermarket.models.ApiResponse;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.login.utils.LoginHelper;
import com.veldevan.portalapiclient.PortalApiClient;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

/**
 * Not synchronised, and every call writes the shared result fields, so overlapping calls on one
 * instance can mix their results.
 */
public class RestClient {

    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Milliseconds, so 45 s; used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 45000;

    /**
     * Minutes, passed to plusMinutes in readCache; an entry saved at 10:00 is served until 10:30.
     */
    private static final int CACHE_TIMEOUT = 30;

    /**
     * Status of the latest call. It is set to NO_ERROR at the start of most calls, then
     * overwritten by connect, by convertStreamToString on a read failure, or by a catch block.
     */
    private ServiceError error;

    /**
     * Body stream of the latest 200/201 reply, taken in connect and handed to ServiceResponse
     * after the connection has been disconnected.
     */
    private InputStream responseStream;

    /**
     * Tells connect whether and how readStream consumes the body; when it is null the body is left
     * unread.
     */
    private ReturnType returnType;

    /**
     * Text body filled by readStream for JSON and TOKEN replies; writeCache stores this field.
     */
    private String responseJson;

    /**
     * Holds the decoded Bitmap when returnType is BITMAP; getBitmap returns it as the result.
     */
    private Object response;

    public RestClient() {
    }

    /**
     * Password grant: posts the form-encoded credentials to the token endpoint on the given server
     * and returns the token reply text in the response.
     */
    public ServiceResponse authenticate(String username, String password, String server) {
        returnType = ReturnType.TOKEN;
        String request = "https://" + server + "token";
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // Empty credentials end the call before any network work, with MISSING_CREDENTIALS_ERROR
        // and no body.
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return new ServiceResponse(ServiceError.MISSING_CREDENTIALS_ERROR, null, null, now, false);
        error = ServiceError.NO_ERROR;
        String json = "";
        HttpURLConnection urlConnection = null;
        try {
            // Encoding keeps reserved characters from breaking the form body: "a b&c" becomes
            // "a+b%26c".
            username = URLEncoder.encode(username, "UTF-8");
            password = URLEncoder.encode(password, "UTF-8");
            urlConnection = getConnection(request);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod(RequestMethod.POST.getName());
            // With the encoded values above, the body reads
            // grant_type=password&username=a+b%26c&password=... in the form layout the
            // Content-Type header declares.
            String requestBody = MessageFormat.format("grant_type=password&username={0}&password={1}", username, password);
            writeOutputStream(urlConnection, requestBody);
            // json only holds error-stream text when the connection already exposes one; connect
            // uses it to classify non-success status codes.
            if(urlConnection.getErrorStream()!=null)
                json = convertStreamToString(urlConnection.getErrorStream());
            // connect sets error and, because returnType is TOKEN, fills responseJson on a 200/201
            // reply.
            connect(urlConnection, json);
        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } catch (JsonParseException jpe) {
            error = ServiceError.PARSE_ERROR;
            Timber.e("" + (jpe.getMessage() == null ? "JsonParseException" : jpe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // The result is built from the instance fields, so it reflects whatever connect and the
        // catch blocks last wrote.
        return new ServiceResponse(error, responseJson, responseStream, now, false);
    }

    /**
     * Token grant: exchanges an existing token for a new one at a fixed host, in the same way as
     * the password overload.
     */
    public ServiceResponse authenticate(String aToken){

        returnType = ReturnType.TOKEN;

        String request = "https://" + "api.example/v1/" + "token";

        DateTime now = DateTime.now(DateTimeZone.UTC);
        if (TextUtils.isEmpty(aToken))
            return new ServiceResponse(ServiceError.MISSING_CREDENTIALS_ERROR, null, null, now, false);
        error = ServiceError.NO_ERROR;
        String json = "";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getConnection(request);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod(RequestMethod.POST.getName());
            // The token is URL-encoded inside the format call, so characters such as '+' or '&' in
            // it survive as %2B and %26.
            String requestBody = MessageFormat.format("grant_type=token&token={0}", URLEncoder.encode(aToken, "UTF-8"));
            writeOutputStream(urlConnection, requestBody);
            if(urlConnection.getErrorStream()!=null)
                json = convertStreamToString(urlConnection.getErrorStream());
            connect(urlConnection, json);
        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } catch (JsonParseException jpe) {
            error = ServiceError.PARSE_ERROR;
            Timber.e("" + (jpe.getMessage() == null ? "JsonParseException" : jpe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return new ServiceResponse(error, responseJson, responseStream, now, false);
    }

    /**
     * Passes a null returnType, so connect skips readStream and this call leaves responseJson
     * unread.
     */
    public ServiceResponse register(String endpoint, String requestJson) {
        return register(endpoint, requestJson, null);
    }

    /**
     * Posts a JSON body to an endpoint on the application's server without a bearer token, adding
     * the client name, version and UI language headers that setConnectionParameters would also
     * add.
     */
    public ServiceResponse register(String endpoint, String requestJson, ReturnType returnType) {

        this.returnType = returnType;

        MyApplication app = MyApplication.getInstance();
        String request = "https://" + app.getServer() + endpoint;

        Log.d(TAG, request);
        Log.d(TAG, requestJson);

        String json;
        DateTime now = DateTime.now(DateTimeZone.UTC);
        error = ServiceError.NO_ERROR;
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpsURLConnection)new URL(request).openConnection();
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // Sends only the language part of the default locale, e.g. "de" for Germany's German
            // locale.
            urlConnection.setRequestProperty("X-UI-Language", getSystemLanguage());
            urlConnection.setRequestMethod(RequestMethod.POST.getName());
            urlConnection.setRequestProperty("X-Client", app.getAppName());
            urlConnection.setRequestProperty("X-Client-Version", app.getAppVersion());
            writeOutputStream(urlConnection, requestJson);
            json = urlConnection.getErrorStream() != null ? convertStreamToString(urlConnection.getErrorStream()) : "";
            connect(urlConnection, json);
        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e( (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e( (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } catch (JsonParseException jpe) {
            error = ServiceError.PARSE_ERROR;
            Timber.e( (jpe.getMessage() == null ? "JsonParseException" : jpe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Logs the response text that connect stored for this call.
        Log.i(TAG, "response:" + responseJson);
        return new ServiceResponse(error, responseJson, responseStream, now, false);
    }

    /**
     * Convenience overload: a GET with no body.
     */
    public void execute(String endpoint, ResponseMode responseMode, ResponseListener listener) {
        execute(endpoint, responseMode, RequestMethod.GET, listener);
    }

    /**
     * Convenience overload: no request body.
     */
    public void execute(String endpoint, ResponseMode responseMode, RequestMethod requestMethod, ResponseListener listener) {

        execute(endpoint, responseMode, requestMethod, null, listener);
    }

    /**
     * Convenience overload: JSON return type.
     */
    public void execute(String endpoint, ResponseMode responseMode, RequestMethod requestMethod, String requestJson, ResponseListener listener) {

        execute(endpoint, responseMode, requestMethod, ReturnType.JSON, requestJson, listener);
    }

    /**
     * Forwards to the full execute with auth set to true.
     */
    public void execute(String endpoint, ResponseMode responseMode, RequestMethod requestMethod, ReturnType returnType, String requestJson, ResponseListener listener) {

        execute(endpoint, responseMode, requestMethod, ReturnType.JSON, requestJson, true, listener);
    }

    /**
     * Locale.getLanguage returns the lowercase ISO language code, e.g. "en", without any country
     * part.
     */
    private String getSystemLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();

    }

    /**
     * Runs a request and reports the outcome only through the listener, which may be null. Order:
     * credential check, cache lookup, network call, cache write or re-login. Each path that
     * reaches the listener calls it once.
     */
    public void execute(final String endpoint, final ResponseMode responseMode, final RequestMethod requestMethod, final ReturnType returnType, final String requestBody, boolean auth,  final ResponseListener listener) {

        this.returnType = returnType;

        final MyApplication app = MyApplication.getInstance();
        String server = app.getServer();
        // Username and token come from the PortalApiClient singleton, so they reflect its state at
        // the moment of the call.
        final String username = PortalApiClient.getInstance().getUsername();
        final String authToken = PortalApiClient.getInstance().getAuthToken();

        final DateTime now = DateTime.now(DateTimeZone.UTC);
        // Unauthenticated calls skip the credential check and the Authorization header, but they
        // still use username as part of the cache key.
        if(auth) {
            if (TextUtils.isEmpty(server) || TextUtils.isEmpty(username) || TextUtils.isEmpty(authToken)) {
                if (listener != null)
                    listener.responseReceived(new ServiceResponse(ServiceError.MISSING_CREDENTIALS_ERROR, null, null, now, false));
                return;
            }
        }
        error = ServiceError.NO_ERROR;

        // readCache returns non-null only for a fresh cache hit or a CACHE_ONLY miss; in both
        // cases the listener gets that result and no request is sent.
        ServiceResponse response = readCache(server, endpoint, username, responseMode);
        if(response!=null) {
            if(listener!=null)
                listener.responseReceived(response);
            return;
        }

        // The endpoint is appended as given, so it must start with the path separator the server
        // string lacks.
        final String url = "https://" + server + endpoint;
        Timber.d("Request: " + url);
        String json = "";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = getConnection(url);
            setConnectionParameters(urlConnection);
            if(auth)
                setBearerAuth(urlConnection, authToken);
            setRequestMethod(urlConnection, requestMethod);
            // Only POST and PUT send a body; for GET and other methods requestBody is ignored.
            if (requestMethod == RequestMethod.POST || requestMethod == RequestMethod.PUT) {
                writeOutputStream(urlConnection, requestBody);
            }
            if(urlConnection.getErrorStream()!=null) {
                json = convertStreamToString(urlConnection.getErrorStream());
                Timber.w(json);
            }
            // connect fills error and responseJson; with ReturnType.JSON a literal "null" body is
            // turned into NO_DATA there.
            connect(urlConnection, json);

        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e( (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            // Unlike the other methods, an IOException here becomes SERVER_CONNECTION_ERROR, which
            // callers can tell apart from UNKNOWN_SERVICE_ERROR.
            error = ServiceError.SERVER_CONNECTION_ERROR;
            Timber.e( (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // A final copy is needed because the anonymous listeners below capture it as the error
        // text.
        final String errorString = json;
        Timber.d("Response: " + responseJson);
        // Only successful GETs with a body are cached, and writeCache itself skips NO_CACHE.
        if(error.equals(ServiceError.NO_ERROR) && responseJson!=null && requestMethod==RequestMethod.GET) {
            Timber.i("Request Successful: " + url);
            writeCache(server, username, endpoint, responseMode);
        }
        else if(error.equals(ServiceError.AUTHENTICATION_ERROR)) {

            // A 401/403 or an invalid_grant reply leads to a fresh login with the stored username
            // and password; which login helper is used depends on the configuration.
            if(ConfigurationHelper.getInstance(app.getApplicationContext()).useAmazonCognitoAuth()) {

                // The listener is called from this callback and not below; the return after this
                // call keeps the listener from also getting the failed first reply.
                LoginHelper.amazonAuth(PortalApiClient.getInstance().getUsername(), PortalApiClient.getInstance().getPassword(), app.getApplicationContext(), new AmazonAuthListener() {
                    @Override
                    public void amazonAuthFinishedWithResponse(ServiceResponse response) {

                        if(response.isSuccess()){
                            // On a successful login, the request is repeated with the new token;
                            // the returned error-stream text goes into the response.
                            String json = repeatTheRequest(response, url, requestMethod, requestBody, responseMode, endpoint);

                            if(listener!=null)
                                listener.responseReceived(new ServiceResponse(RestClient.this.error, RestClient.this.responseJson, RestClient.this.responseStream, DateTime.now( DateTimeZone.UTC), false, json));
                        }
                        else {
                            if(listener!=null)
                                listener.responseReceived(new ServiceResponse(RestClient.this.error, RestClient.this.responseJson, RestClient.this.responseStream, DateTime.now(DateTimeZone.UTC), false, errorString));
                        }
                    }

                    @Override
                    public void amazonAuthFinishedWithError(ServiceError error) {
                        // The error from the login helper replaces the stored error.
                        if(listener!=null)
                            listener.responseReceived(new ServiceResponse(error, RestClient.this.responseJson, RestClient.this.responseStream, DateTime.now(DateTimeZone.UTC), false, errorString));
                    }
                }, true);

                return;
            } else {

                // Same retry flow through the standard login helper, which reports through a
                // ResponseListener.
                LoginHelper.standardAuth(PortalApiClient.getInstance().getUsername(), PortalApiClient.getInstance().getPassword(), app.getApplicationContext(), true, new ResponseListener() {
                    @Override
                    public void responseReceived(ServiceResponse response) {

                        if(response.isSuccess()){
                            String json = repeatTheRequest(response, url, requestMethod, requestBody, responseMode, endpoint);

                            if(listener!=null)
                                listener.responseReceived(new ServiceResponse(RestClient.this.error, RestClient.this.responseJson, RestClient.this.responseStream, DateTime.now( DateTimeZone.UTC), false, json));
                        }
                        else {
                            if(listener!=null)
                                listener.responseReceived(new ServiceResponse(RestClient.this.error, RestClient.this.responseJson, RestClient.this.responseStream, DateTime.now(DateTimeZone.UTC), false, errorString));
                        }
                    }
                });

                // Prevents the fall-through listener call; the callback above delivers the result.
                return;
            }
        }

        // Reached for success, for non-auth errors and after the cache write; delivers the current
        // fields plus the captured error text.
        if(listener!=null)
            listener.responseReceived(new ServiceResponse(error, responseJson, responseStream, DateTime.now(DateTimeZone.UTC), false, errorString));
    }

    // Retries the request with the refreshed token; returns the error body, if any.
    private String repeatTheRequest(ServiceResponse authResponse, String url, RequestMethod requestMethod, String requestBody, ResponseMode responseMode, String endpoint ){

        // Expects authResponse.result to be an AuthToken; any other type fails the cast with
        // ClassCastException.
        final MyApplication app = MyApplication.getInstance();
        AuthToken authToken = (AuthToken) authResponse.result;
        // The new access token is stored in PortalApiClient before use, so later requests also
        // pick it up.
        PortalApiClient.getInstance().setAuthToken(authToken.access_token);
        String newToken = PortalApiClient.getInstance().getAuthToken();

        // Reset so a failure from the first attempt does not carry into the retry's result.
        error = ServiceError.NO_ERROR;
        Timber.d("Retry request: " + url);
        String json = "";

        HttpURLConnection urlConnection = null;
        try {
            // Always adds the bearer header, even if the first call ran with auth false.
            urlConnection = (HttpsURLConnection)new URL(url).openConnection();
            setConnectionParameters(urlConnection);
            setBearerAuth(urlConnection,newToken);
            setRequestMethod(urlConnection, requestMethod);
            if (requestMethod == RequestMethod.POST || requestMethod == RequestMethod.PUT) {
                writeOutputStream(urlConnection, requestBody);
            }
            if(urlConnection.getErrorStream()!=null) {
                json = convertStreamToString(urlConnection.getErrorStream());
            }
            // Same status handling as the first attempt; a second 401 is just reported and is not
            // retried again.
            connect(urlConnection,json);

        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e((mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e((ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Unlike the first attempt, a retried FORCE_REFRESH GET is not written to the cache.
        if(error.equals(ServiceError.NO_ERROR) && responseJson!=null && requestMethod==RequestMethod.GET && responseMode!=ResponseMode.FORCE_REFRESH) {
            writeCache(app.getServer(), PortalApiClient.getInstance().getUsername(), endpoint, responseMode);
        }

        // Empty unless the retry's connection exposed an error stream.
        return json;
    }

    /**
     * Downloads an image with a bearer-authenticated GET; returns null, not an error response,
     * when server, username or token is missing.
     */
    public ServiceResponse getBitmap(String endpoint) {
        returnType = ReturnType.BITMAP;
        MyApplication app = MyApplication.getInstance();
        String server = app.getServer();
        String username = PortalApiClient.getInstance().getUsername();
        String authToken = PortalApiClient.getInstance().getAuthToken();
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(username) || TextUtils.isEmpty(authToken))
            return null;
        String json = "";
        HttpURLConnection urlConnection = null;
        String request = "https://" + server + endpoint;
        Log.d("DEBUG", request);
        try {
            urlConnection = getConnection(request);
            setConnectionParameters(urlConnection);
            setBearerAuth(urlConnection, authToken);
            // With returnType BITMAP, connect's readStream decodes the body into the response
            // field.
            setRequestMethod(urlConnection, RequestMethod.GET);
            if(urlConnection.getErrorStream()!=null)
                json = convertStreamToString(urlConnection.getErrorStream());
            connect(urlConnection, json);
        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        Log.d("DEBUG", "Response: " + responseJson);
        // Uses the result-object constructor, so the Bitmap (null on failure) is the payload
        // instead of responseJson.
        return new ServiceResponse(error, response, DateTime.now(DateTimeZone.UTC));
    }

    /**
     * Posts data as a multipart "attachment" part named attachment.png; returnType NONE matches no
     * case in readStream, so the body is not read.
     */
    public ServiceResponse uploadImage(String urlStr, String boundary, byte[] data) {
        returnType = ReturnType.NONE;

        MyApplication app = MyApplication.getInstance();
        String server = app.getServer();
        String username = PortalApiClient.getInstance().getUsername();
        String authToken = PortalApiClient.getInstance().getAuthToken();
        DateTime now = DateTime.now(DateTimeZone.UTC);
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(username) || TextUtils.isEmpty(authToken))
            return new ServiceResponse(ServiceError.MISSING_CREDENTIALS_ERROR, null, null, now, false);
        error = ServiceError.NO_ERROR;

        String json = "";
        HttpURLConnection urlConnection = null;
        String request = "https://" + server + urlStr;
        Log.d("DEBUG", request);
        try {
            urlConnection = getConnection(request);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            // The caller's boundary must match the one passed to the builder below, or the server
            // cannot split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            urlConnection.setRequestProperty("Content-Disposition", "form-data; name=\"attachment\"");
            urlConnection.setRequestProperty("Authorization", "Bearer " + authToken);
            urlConnection.setReadTimeout(TIMEOUT);
            urlConnection.setConnectTimeout(TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod(RequestMethod.POST.getName());
            ByteArrayBody bab = new ByteArrayBody(data, "attachment.png");
            // BROWSER_COMPATIBLE mode writes simple part headers; the same boundary is used as in
            // the Content-Type header above.
            HttpEntity entity = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE).setBoundary(boundary).addPart("attachment", bab).build();
            // The entity's computed length is sent so the server knows the body size up front.
            urlConnection.addRequestProperty("Content-length", entity.getContentLength()+"");
            // Adds the entity's own Content-Type, which also carries the boundary, next to the one
            // set above.
            urlConnection.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
            urlConnection.setDoOutput(true);
            // The whole multipart body is written and the stream closed before connect reads the
            // status.
            OutputStream os = urlConnection.getOutputStream();
            entity.writeTo(os);
            os.close();
            if(urlConnection.getErrorStream()!=null)
                json = convertStreamToString(urlConnection.getErrorStream());
            connect(urlConnection, json);
        } catch (MalformedURLException mue) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (mue.getMessage() == null ? "MalformedURLException" : mue.getMessage()));
        } catch (IOException ioe) {
            error = ServiceError.UNKNOWN_SERVICE_ERROR;
            Timber.e("" + (ioe.getMessage() == null ? "IOException" : ioe.getMessage()));
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return new ServiceResponse(error, responseJson, responseStream, now, false);
    }

    /**
     * Shared defaults for JSON calls: content type, UI language, client name and version, and the
     * 45 s timeouts.
     */
    private HttpURLConnection setConnectionParameters(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-UI-Language", getSystemLanguage());
        connection.setRequestProperty("X-Client", MyApplication.getInstance().getAppName());
        connection.setRequestProperty("X-Client-Version", MyApplication.getInstance().getAppVersion());
        connection.setReadTimeout(TIMEOUT);
        connection.setConnectTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Adds the "Bearer <token>" Authorization header used by every authenticated call.
     */
    private HttpURLConnection setBearerAuth(HttpURLConnection connection, String authToken) {
        connection.setRequestProperty("Authorization", "Bearer " + authToken);
        return connection;
    }

    /**
     * HttpURLConnection rejects method names it does not support with ProtocolException, which the
     * callers' IOException handlers catch.
     */
    private HttpURLConnection setRequestMethod(HttpURLConnection connection, RequestMethod requestMethod) throws ProtocolException {
        connection.setRequestMethod(requestMethod.getName());
        return connection;
    }

    private HttpURLConnection getConnection(String url) throws IOException {

        URL url1 = new URL(url);
        return (HttpsURLConnection) url1.openConnection();
    }

    /**
     * A null body means nothing is sent and output is not enabled, so a GET stays a GET.
     */
    private void writeOutputStream(HttpURLConnection urlConnection, String requestJson) throws IOException {
        if (requestJson == null)
            return;
        Log.d("SAMPLE_APP_Android", "Request body length: " + requestJson.length());
        // setDoOutput must come before getOutputStream, or the connection refuses to give an
        // output stream.
        urlConnection.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
        // The body is sent as UTF-8 bytes, so U+00E9 goes out as the two bytes 0xC3 0xA9.
        wr.write(requestJson.getBytes("UTF-8"));
        wr.flush();
        wr.close();
    }

    /**
     * Classifies the reply into error and reads the body on success; the json argument is error
     * text used only for non-success codes.
     */
    private void connect(HttpURLConnection urlConnection, String json) throws IOException {
        urlConnection.connect();
        int response = urlConnection.getResponseCode();
        Timber.d("Response code:" + response);
        // Logs only when json has more than one character, so empty or single-character error text
        // is skipped.
        if(json!=null && json.length()>1)
            Timber.d("Error string:"+json);
        // 200 and 201 both count as success; other 2xx codes such as 204 go to the error branch
        // below.
        if (response == HttpURLConnection.HTTP_CREATED || response == HttpURLConnection.HTTP_OK) {
            error = ServiceError.NO_ERROR;
            responseStream = urlConnection.getInputStream();
            if (returnType != null)
                readStream(responseStream, returnType);
        } else if(response == HttpURLConnection.HTTP_UNAUTHORIZED || response == HttpURLConnection.HTTP_FORBIDDEN){
            // 401 and 403 become AUTHENTICATION_ERROR, which execute answers with a re-login and
            // one retry.
            error = ServiceError.AUTHENTICATION_ERROR;
        }
        else if(response==HttpURLConnection.HTTP_NOT_FOUND){
            error = ServiceError.NOT_FOUND;
        }
        else {
            // Other codes are told apart by parsing the error text in two shapes: an "error" field
            // of "invalid_grant" means bad credentials, a "Message" of "WrongDevice" means
            // DEVICE_ID_CHANGED.
            try {
                Error serviceError = Error.fromJSON(json);
                Error2 serviceError2 = Error2.fromJSON(json);
                if (serviceError != null && "invalid_grant".equals(serviceError.error))
                    error = ServiceError.AUTHENTICATION_ERROR;
                else if (serviceError2 != null && "WrongDevice".equals(serviceError2.Message))
                    error = ServiceError.DEVICE_ID_CHANGED;
                else
                    error = ServiceError.SERVER_CONNECTION_ERROR;
            } catch (JsonParseException jpe) {
                // Unparseable error text becomes UNKNOWN_SERVICE_ERROR instead of leaving the
                // exception to the caller.
                error = ServiceError.UNKNOWN_SERVICE_ERROR;
                Timber.e("JsonParseException parsing string:" + json);
            }
        }

        // A JSON call that returns the literal text null is treated as an empty result.
        if(returnType== ReturnType.JSON && error.equals(ServiceError.NO_ERROR) && "null".equals(responseJson)) {
            error = ServiceError.NO_DATA;
            Timber.w("No data returned from API");
        }
    }

    /**
     * Case NONE and a null returnType leave both responseJson and response untouched.
     */
    private void readStream(InputStream inputStream, ReturnType returnType) {
        switch (returnType) {
            case JSON:
                responseJson = convertStreamToString(inputStream);
                break;
            case TOKEN:
                responseJson = convertStreamToString(inputStream);
                break;
            case BITMAP:
                response = readBitmap(inputStream);
                break;
        }
    }

    /**
     * Returns null if decoding fails; a close failure is only printed and the decoded bitmap is
     * still returned.
     */
    private Bitmap readBitmap(InputStream inputStream) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeStream(responseStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Decodes with the platform default charset and joins lines without separators, so "a\nb"
     * becomes "ab". A read failure sets PARSE_ERROR and returns what was read so far.
     */
    private String convertStreamToString(InputStream inputStream) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
        } catch (IOException e) {
            error = ServiceError.PARSE_ERROR;
        }
        return sb.toString();
    }

    /**
     * The cache key is server, username and endpoint. A fresh hit returns a ServiceResponse
     * flagged as cached, a CACHE_ONLY miss returns NO_CACHED_DATA, and null means "go to the
     * network".
     */
    private ServiceResponse readCache(String server, String endpoint, String username, ResponseMode responseMode) {
        try {
            if(responseMode==ResponseMode.NO_CACHE)
                return null;
            DateTime now = DateTime.now(DateTimeZone.UTC);
            ApiResponseTable table = new ApiResponseTable(MyApplication.getInstance());
            ApiResponse args = new ApiResponse();
            args.Server = server;
            args.Username = username;
            args.Request = endpoint;
            ApiResponse cached = table.getApiResponse(args);
            if(cached!=null) {
                // Entries younger than CACHE_TIMEOUT are served unless FORCE_REFRESH; the
                // comparison is by instant, so the UTC storage zone does not matter.
                if (DateTime.now().isBefore(cached.LastUpdated.plusMinutes(CACHE_TIMEOUT)) && responseMode!=ResponseMode.FORCE_REFRESH) {
                    table.dispose();
                    // Carries the current error field, which execute has just set to NO_ERROR, and
                    // the entry's original LastUpdated time.
                    return new ServiceResponse(error, cached.Data, null, cached.LastUpdated, true);
                }
                else
                    table.deleteApiResponse(cached);
            }
            table.dispose();
            if(responseMode==ResponseMode.CACHE_ONLY)
                return new ServiceResponse(ServiceError.NO_CACHED_DATA, null, null, now, false);
        } catch(Exception e){
            Timber.i("Cache retrieve exception:" + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Stores the current responseJson field, so it must be called after connect has filled it for
     * this request.
     */
    private void writeCache(String server, String username, String endpoint, ResponseMode responseMode) {
        if(responseMode==ResponseMode.NO_CACHE)
            return;
        DateTime now = DateTime.now(DateTimeZone.UTC);
        ApiResponseTable table = new ApiResponseTable(MyApplication.getInstance());
        ApiResponse args = new ApiResponse();
        args.Server = server;
        args.Username = username;
        args.Request = endpoint;
        args.Data = responseJson;
        args.LastUpdated = now;
        // Saved with the current UTC time, which readCache compares against CACHE_TIMEOUT.
        table.saveApiResponse(args);
        table.dispose();
    }
}
