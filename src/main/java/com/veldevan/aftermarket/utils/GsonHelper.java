/*
 * Builds a Gson instance with custom readers for java.util.Date, Joda DateTime and the Command
 * types. Callers that parse server JSON get these types from plain strings, or, for commands, from
 * an object tagged with an id.
 */
package com.veldevan.aftermarket.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.veldevan.aftermarket.fcm.model.Command;
import com.veldevan.aftermarket.fcm.model.GetPoiCommand;
import com.veldevan.aftermarket.fcm.model.GetPoiWithIdCommand;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class GsonHelper {

    public static Gson create() {
        GsonBuilder gsonBuilder = new GsonBuilder();

        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // A separate plain Gson handles the fallback, because handing the element back to the
        // outer context for Date.class would call this same adapter again.
        final Gson dateFallback = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                try {
                    // First tries the pattern with a numeric zone offset, such as a value ending
                    // in +0100. Text without an offset throws ParseException and is retried with
                    // the zone-less pattern.
                    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(json.getAsString());
                } catch (ParseException e) {
                    return dateFallback.fromJson(json, Date.class);
                }
            }
        });

        gsonBuilder.registerTypeAdapter(DateTime.class, new JsonDeserializer<DateTime>() {
            @Override
            public DateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                // DateTime.parse reads ISO-8601 text. The element must be a JSON string or number
                // for getAsString to succeed.
                return DateTime.parse(json.getAsString());
            }
        });

        gsonBuilder.registerTypeAdapter(Command.class, new JsonDeserializer<Command>() {
            @Override
            public Command deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                JsonObject object = json.getAsJsonObject();
                // The "id" member selects the subclass. Any id not listed falls through the switch
                // and yields null, not an exception.
                switch (object.get("id").getAsString()) {
                    case "GET_POI":
                        return new GetPoiCommand();
                    case "GET_POI_WITH_ID":
                        // Only this command carries a payload, read as a long from "poi_Id".
                        return new GetPoiWithIdCommand(object.get("poi_Id").getAsLong());
                }
                return null;
            }
        });
        return gsonBuilder.create();
    }

}
