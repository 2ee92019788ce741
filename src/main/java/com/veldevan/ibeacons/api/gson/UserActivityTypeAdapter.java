/*
 * Maps user activities between JSON and UserActivity, turning the JSON list of weekday names into
 * a map keyed by Calendar day constants and back. Two parallel arrays tie each day name to its
 * Calendar code by index. Deserializing always yields a map with all seven days, each true only
 * when its exact name appears in Repeat. Serializing lists the true days in Sunday-first order,
 * and time boundaries go through the context in both directions.
 */
package com.veldevan.ibeacons.api.gson;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.veldevan.ibeacons.model.TimeBoundaries;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class UserActivityTypeAdapter implements
		JsonSerializer<UserActivity>, JsonDeserializer<UserActivity> {

	/**
	 * Index i of this array and of WEEK_DAY_CODES must name the same day; reordering one without
	 * the other swaps days on both read and write.
	 */
	private final static String[] WEEK_DAY_NAMES = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private final static int[] WEEK_DAY_CODES = {Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
			Calendar.FRIDAY,Calendar.SATURDAY};	
	
	@Override
	public UserActivity deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		JsonObject jobject = json.getAsJsonObject();

		UserActivity userActivity = new UserActivity();
		userActivity.name = jobject.getAsJsonPrimitive("Name").getAsString();
		
		// From and Till are optional; when absent the dates keep whatever value a new UserActivity
		// starts with.
		if (jobject.has("From"))
			userActivity.startDate = jobject.getAsJsonPrimitive("From").getAsString();
		if (jobject.has("Till"))
			userActivity.endDate = jobject.getAsJsonPrimitive("Till").getAsString();
		
		userActivity.timeBoundaries = context.deserialize(jobject.getAsJsonObject("TimeBoundaries"), TimeBoundaries.class);

		Type stringCollectionType = new TypeToken<Collection<String>>() {
		}.getType();
		
		HashMap<Integer, Boolean> repeatMap = new HashMap<Integer, Boolean>();
		
		if (jobject.has("Repeat")) {
			// Matching uses String.equals, so names must be spelled and capitalised exactly; e.g.
			// ["Monday","Friday"] sets MONDAY and FRIDAY to true and the other five codes to
			// false.
			Collection<String> week = context.deserialize(jobject.getAsJsonArray("Repeat"), stringCollectionType);		
			for (int i=0; i<WEEK_DAY_CODES.length;i++) {
				repeatMap.put(WEEK_DAY_CODES[i], week.contains(WEEK_DAY_NAMES[i]));
			}
		}
		else {
			// Without Repeat every day is false, so the map still holds all seven keys, which
			// serialize relies on when it unboxes each entry.
			for (int i=0; i<WEEK_DAY_CODES.length;i++) {
				repeatMap.put(WEEK_DAY_CODES[i], false);
			}
		}
		
		userActivity.repeat = repeatMap;

		return userActivity;
	}

	@Override
	public JsonElement serialize(UserActivity src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject json = new JsonObject();

		json.addProperty("Name", src.name);
		json.addProperty("From", src.startDate);
		json.addProperty("Till", src.endDate);
		json.add("TimeBoundaries", context.serialize(src.timeBoundaries));
		
		JsonArray names = new JsonArray();
		if (src.repeat != null) {
			for (int i=0; i<WEEK_DAY_CODES.length;i++) {
				// Unboxes the Boolean for each day code, so the map must contain every code, as
				// the deserializer guarantees.
				if (src.repeat.get(WEEK_DAY_CODES[i]))
					names.add(new JsonPrimitive(WEEK_DAY_NAMES[i]));
			}
		}
		
		json.add("Repeat", names);
		return json;
	}

}
