package com.veldevan.aftermarket.apiclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A server error body, e.g. {"Message":"WrongDevice"}.
 */
public class Error2 {
    public String Message;

    /**
     * Null for an empty body; throws JsonParseException when the text is not JSON.
     */
    public static Error2 fromJSON(String json) throws JsonParseException {
        return new Gson().fromJson(json, Error2.class);
    }
}
