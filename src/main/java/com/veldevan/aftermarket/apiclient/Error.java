package com.veldevan.aftermarket.apiclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * An OAuth error body, e.g. {"error":"invalid_grant"}.
 */
public class Error {
    public String error;
    public String error_description;

    /**
     * Null for an empty body; throws JsonParseException when the text is not JSON.
     */
    public static Error fromJSON(String json) throws JsonParseException {
        return new Gson().fromJson(json, Error.class);
    }
}
