package com.veldevan.aftermarket.apiclient;

import androidx.annotation.StringRes;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.veldevan.aftermarket.utils.GsonHelper;

import java.io.InputStream;
import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The outcome of one RestClient call: the error, the raw JSON and, once parsed, the result.
 */
public class ServiceResponse {

    public ServiceError error;
    public Object result;
    public String json;
    public InputStream stream;
    public DateTime time;
    public boolean fromCache;
    /**
     * The error body the server sent, if any.
     */
    public String errorString;

    public ServiceResponse(ServiceError error, String json, InputStream stream, DateTime time, boolean fromCache) {
        this(error, json, stream, time, fromCache, null);
    }

    public ServiceResponse(ServiceError error, String json, InputStream stream, DateTime time, boolean fromCache, String errorString) {
        this.error = error;
        this.json = json;
        this.result = json;
        this.stream = stream;
        this.time = time;
        this.fromCache = fromCache;
        this.errorString = errorString;
    }

    public ServiceResponse(ServiceError error, Object result, DateTime time) {
        this.error = error;
        this.result = result;
        this.time = time;
    }

    /**
     * Carries a PortalApiClient answer over to the callers of this client. The two error enums
     * share their constants.
     */
    public ServiceResponse(com.veldevan.portalapiclient.ServiceResponse<?> response) {
        this.error = response.getErrorCode() == null ? ServiceError.NO_ERROR : ServiceError.valueOf(response.getErrorCode().name());
        this.result = response.getResult();
        this.errorString = response.getErrorMessage();
        this.time = DateTime.now();
    }

    public boolean isSuccess() {
        return error == ServiceError.NO_ERROR;
    }

    @StringRes
    public int getErrorMessage() {
        return ServiceError.getErrorMessage(error);
    }

    /**
     * Runs a GET through a new RestClient and parses the JSON into type (org.json types get the
     * org.json value the body holds). A body that does not parse gives PARSE_ERROR.
     */
    public static void getResponse(String endpoint, ResponseMode mode, final Type type, final ResponseListener listener) {
        new RestClient().execute(endpoint, mode, new ResponseListener() {
            @Override
            public void responseReceived(ServiceResponse response) {
                if (response.isSuccess() && response.json != null) {
                    try {
                        if (type == JSONObject.class || type == JSONArray.class) {
                            response.result = new JSONTokener(response.json).nextValue();
                        } else {
                            Gson gson = GsonHelper.create();
                            response.result = gson.fromJson(response.json, type);
                        }
                    } catch (JsonParseException | JSONException e) {
                        response.error = ServiceError.PARSE_ERROR;
                        response.result = null;
                    }
                }
                if (listener != null)
                    listener.responseReceived(response);
            }
        });
    }
}
