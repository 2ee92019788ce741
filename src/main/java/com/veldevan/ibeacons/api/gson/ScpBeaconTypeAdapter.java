/*
 * Converts beacons between Gson JSON trees and ScpBeacon objects, for use as a registered Gson
 * adapter or directly through the one-argument serialize. Deserializing reads the full personal
 * activity objects from PersonalActivities and hands them to the context, so they pass through
 * whatever adapter Gson has for UserActivity. Serializing writes the same scalar fields but only
 * the names of the activities linked through activityBeacons, under PersonalActivityNames, so the
 * output is not in the shape the deserializer reads.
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
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class ScpBeaconTypeAdapter implements JsonSerializer<ScpBeacon>,
		JsonDeserializer<ScpBeacon> {

	@Override
	public ScpBeacon deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
		ScpBeacon beacon = new ScpBeacon();

		JsonObject beaconJson = json.getAsJsonObject();

		// Name, UUId, MajorId and MinorId are required: an absent key makes getAsJsonPrimitive
		// return null and the following getter throw.
		beacon.name = beaconJson.getAsJsonPrimitive("Name").getAsString();
		beacon.UUId = beaconJson.getAsJsonPrimitive("UUId").getAsString();
		beacon.majorId = beaconJson.getAsJsonPrimitive("MajorId").getAsInt();
		beacon.minorId = beaconJson.getAsJsonPrimitive("MinorId").getAsInt();

		JsonPrimitive primitive = beaconJson
				.getAsJsonPrimitive("SubscriptionId");
		// A missing SubscriptionId becomes 0, which updateExistingBeacons treats as "no value" and
		// does not copy onto the stored beacon.
		beacon.subscriptionId = (primitive != null) ? primitive.getAsInt() : 0;

		primitive = beaconJson
				.getAsJsonPrimitive("SubscriptionUnitSerialNumber");
		beacon.subscriptionUnitSerialNumber = (primitive != null) ? primitive
				.getAsString() : null;

		JsonArray personalActivitiesJson = beaconJson
				.getAsJsonArray("PersonalActivities");

		Type activityCollectionType = new TypeToken<Collection<UserActivity>>() {
		}.getType();
		// The cast to a raw List assumes Gson builds a List when asked for the Collection type.
		beacon.personalActivities = (List) context.deserialize(
				personalActivitiesJson, activityCollectionType);

		return beacon;
	}

	@Override
	public JsonElement serialize(ScpBeacon src, Type typeOfSrc,
			JsonSerializationContext context) {
		JsonObject json = new JsonObject();

		// addProperty stores a null string as JSON null, so a beacon without a serial number still
		// emits the key.
		json.addProperty("UUId", src.UUId);
		json.addProperty("MajorId", src.majorId);
		json.addProperty("MinorId", src.minorId);
		json.addProperty("Name", src.name);
		json.addProperty("SubscriptionId", src.subscriptionId);
		json.addProperty("SubscriptionUnitSerialNumber",
				src.subscriptionUnitSerialNumber);

		JsonArray names = new JsonArray();
		// Beacons that were never loaded from the database have no activityBeacons collection and
		// produce an empty name array.
		if (src.activityBeacons != null) {
			for (ActivityBeacon ab : src.activityBeacons) {
				names.add(new JsonPrimitive(ab.activity.name));
			}
		}
		json.add("PersonalActivityNames", names);
		return json;
	}

	/**
	 * Builds the same object as the Gson callback above but needs no serialization context, so
	 * callers outside a Gson run can use it.
	 */
	public JsonElement serialize(ScpBeacon src) {
		JsonObject json = new JsonObject();

		json.addProperty("UUId", src.UUId);
		json.addProperty("MajorId", src.majorId);
		json.addProperty("MinorId", src.minorId);
		json.addProperty("Name", src.name);
		json.addProperty("SubscriptionId", src.subscriptionId);
		json.addProperty("SubscriptionUnitSerialNumber",
				src.subscriptionUnitSerialNumber);

		JsonArray names = new JsonArray();
		if (src.activityBeacons != null) {
			for (ActivityBeacon ab : src.activityBeacons) {
				names.add(new JsonPrimitive(ab.activity.name));
			}
		}
		json.add("PersonalActivityNames", names);
		return json;
	}
}
