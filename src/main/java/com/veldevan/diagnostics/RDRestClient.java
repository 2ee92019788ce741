/*
 * Wraps one OkHttpClient and one Gson for the diagnostics server, behind a static instance that
 * init creates and getInstance returns. Each public call builds a Request through get or post,
 * which add Basic authorization and a JSON Accept header. It then passes the request to enqueue
 * with the type to parse. enqueue maps the OkHttp outcome to a ServiceResponse, and deliver posts
 * that response to the callback on the main thread.
 */
package com.veldevan.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.veldevan.diagnostics.models.RDRequestStatus;
import com.veldevan.diagnostics.models.RDWorkshop;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceError;
import com.veldevan.portalapiclient.ServiceResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import timber.log.Timber;

/**
 * Client of the remote diagnostics server (base URL and Basic credentials from RDClientConfiguration). Every
 * call is asynchronous; callbacks run on the main thread.
 */
public class RDRestClient {
    public static final String CANCELLATION_FINISHED_BROADCAST = "com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Null until init runs; each init replaces it with a client for the new configuration.
     */
    private static RDRestClient sInstance;

    private final RDClientConfiguration mConfiguration;
    private final OkHttpClient mHttpClient = new OkHttpClient();
    private final Gson mGson = new Gson();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private RDRestClient(RDClientConfiguration configuration) {
        mConfiguration = configuration;
    }

    public static synchronized void init(RDClientConfiguration configuration) {
        sInstance = new RDRestClient(configuration);
    }

    public static synchronized RDRestClient getInstance() {
        return sInstance;
    }

    public void getRDWorkshops(ServiceCallback<ServiceResponse<List<RDWorkshop>>> callback) {
        // The TypeToken keeps the list's element type, which a plain class literal loses to
        // erasure, so Gson builds RDWorkshop objects.
        Type type = new TypeToken<List<RDWorkshop>>() {}.getType();
        enqueue(get("api/Workshops"), type, callback);
    }

    public void getRDWorkshop(String id, ServiceCallback<ServiceResponse<RDWorkshop>> callback) {
        enqueue(get("api/Workshops/" + id), RDWorkshop.class, callback);
    }

    /**
     * The result is the id of the new request.
     */
    public void sendRDRequest(String workshopId, String unitSerialNumber, String description,
                              ServiceCallback<ServiceResponse<String>> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("UnitSerialNumber", unitSerialNumber);
        body.addProperty("Description", description);
        // The body is a JSON object with UnitSerialNumber and Description, and Gson parses the
        // response text as a String.
        enqueue(post("api/Workshops/" + workshopId + "/Requests", body.toString()), String.class, callback);
    }

    public void getRDRequestStatus(String workshopId, String requestId,
                                   ServiceCallback<ServiceResponse<RDRequestStatus>> callback) {
        enqueue(get("api/Workshops/" + workshopId + "/Requests/" + requestId + "/Status"), RDRequestStatus.class, callback);
    }

    /**
     * Sends the cancellation; when the server has answered, either way, CANCELLATION_FINISHED_BROADCAST goes out
     * locally.
     */
    public void cancelRDRequest(String workshopId, String requestId, final Context context) {
        // The callback outlives this call, so it holds the application context rather than the one
        // passed in.
        final Context appContext = context.getApplicationContext();
        // With a null result type the body is never parsed. The listener below broadcasts after
        // any outcome, including a connection failure, because onFailure also delivers.
        enqueue(post("api/Workshops/" + workshopId + "/Requests/" + requestId + "/Cancel", "{}"), null,
                new ServiceCallback<ServiceResponse<Object>>() {
                    @Override
                    public void onResult(ServiceResponse<Object> response) {
                        Timber.i("RD request cancelled: %s", response.isSuccessful());
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent(CANCELLATION_FINISHED_BROADCAST));
                    }
                });
    }

    private Request get(String path) {
        return request(path).get().build();
    }

    private Request post(String path, String json) {
        return request(path).post(RequestBody.create(JSON, json)).build();
    }

    /**
     * The path is appended to the base URL without a separator, so the base URL must end with a
     * slash.
     */
    private Request.Builder request(String path) {
        return new Request.Builder()
                .url(mConfiguration.getBaseUrl() + path)
                .header("Authorization", Credentials.basic(mConfiguration.getUsername(), mConfiguration.getPassword()))
                .header("Accept", "application/json");
    }

    /**
     * resultType null: the body is not read. Connection failures give SERVER_CONNECTION_ERROR, 401
     * AUTHENTICATION_ERROR, 404 NOT_FOUND, an unreadable body PARSE_ERROR; the server's text is the error
     * message.
     */
    private <T> void enqueue(Request request, final Type resultType, final ServiceCallback<ServiceResponse<T>> callback) {
        // OkHttp runs these callbacks on its own threads, which is why each result goes through
        // deliver.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Timber.w(e, "RD call failed: %s", call.request().url());
                deliver(callback, new ServiceResponse<T>(null, false, ServiceError.SERVER_CONNECTION_ERROR, e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                ServiceResponse<T> result;
                // try-with-resources closes the body after body.string() has read it whole.
                // isSuccessful covers the 2xx codes.
                try (ResponseBody body = response.body()) {
                    String text = body != null ? body.string() : "";
                    if (response.isSuccessful()) {
                        T value = resultType != null ? mGson.<T>fromJson(text, resultType) : null;
                        result = new ServiceResponse<T>(value, false, ServiceError.NO_ERROR, null);
                    } else {
                        ServiceError error = response.code() == 401 ? ServiceError.AUTHENTICATION_ERROR
                                : response.code() == 404 ? ServiceError.NOT_FOUND : ServiceError.UNKNOWN_SERVICE_ERROR;
                        // Example: a 403 with an empty body gives UNKNOWN_SERVICE_ERROR with the
                        // HTTP reason phrase as its message. When there is a body, its text is the
                        // message.
                        result = new ServiceResponse<T>(null, false, error, text.isEmpty() ? response.message() : text);
                    }
                } catch (IOException e) {
                    result = new ServiceResponse<T>(null, false, ServiceError.SERVER_CONNECTION_ERROR, e.getMessage());
                } catch (JsonParseException e) {
                    result = new ServiceResponse<T>(null, false, ServiceError.PARSE_ERROR, e.getMessage());
                }
                deliver(callback, result);
            }
        });
    }

    private <T> void deliver(final ServiceCallback<ServiceResponse<T>> callback, final ServiceResponse<T> response) {
        // A null callback drops the result, though the request has still been sent.
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(response);
            }
        });
    }
}
