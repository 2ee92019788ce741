/*
 * Turns integer lists into JSON text and back with Gson, e.g. a list of 1 and 2 becomes "[1,2]".
 */
package com.veldevan.aftermarket.app.poi.db.type_converters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class IntegerListConverter {
    public static List<Integer> fromString(String value) {
        // The anonymous TypeToken subclass keeps the generic element type that erasure would
        // otherwise lose.
        Type listType = new TypeToken<List<Integer>>() {
        }.getType();
        return new Gson().fromJson(value, listType);
    }

    public static String fromList(List<Integer> list) {
        Gson gson = new Gson();
        String json = gson.toJson(list);
        return json;
    }
}
