/*
 * Turns stored trip events into Base64-encoded protobuf messages, groups them into batches of up
 * to 50, and hands each batch to the helper from SCPSmartDriveManager together with a response
 * listener. sendTripEvents builds the batches, records their count in mUnsentBatchCounter and
 * keeps both the batches and the matching events in fields. The listener reads those fields to
 * mark each batch's events DELIVERED or FAILED_TO_SEND, and when the counter reaches zero it ends
 * the transmission, which releases the database helper and notifies the handler. Geofencing events
 * take a separate path that skips the database and sends straight over MProfilerConnection.
 */
package com.veldevan.mhub.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.Batch;
import com.veldevan.mhub.mprofiler.BatchResult;
import com.veldevan.mhub.mprofiler.EventType;
import com.veldevan.mhub.mprofiler.MProfilerBatch;
import com.veldevan.mhub.mprofiler.MProfilerBatchResult;
import com.veldevan.mhub.mprofiler.MProfilerConnection;
import com.veldevan.mhub.mprofiler.MProfilerError;
import com.veldevan.mhub.mprofiler.MProfilerResponseListener;
import com.veldevan.mhub.mprofiler.Message;
import com.veldevan.mhub.mprofiler.TripSendingResponseListener;
import com.veldevan.mhub.proto.DriverBehaviourAccelerationProto;
import com.veldevan.mhub.proto.DriverBehaviourCorneringProto;
import com.veldevan.mhub.proto.DriverBehaviourExcessiveBrakingProto;
import com.veldevan.mhub.proto.EventHeaderProto;
import com.veldevan.mhub.proto.GeofenceEntryProto;
import com.veldevan.mhub.proto.GeofenceExitProto;
import com.veldevan.mhub.proto.PeriodicPositionProto;
import com.veldevan.mhub.proto.TachographDataProto;
import com.veldevan.mhub.proto.TripShutdownProto;
import com.veldevan.mhub.proto.TripStartupProto;
import com.veldevan.mhub.proto.enums.GpsStatusTypeProto;
import com.veldevan.mhub.proto.enums.TripSpeedSourceProto;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

/**
 * Expected order for a trip is queueTripEvents, which moves events to PENDING, then
 * transferSingleTrip, which moves them to SENDING and sends them. Transmission state is held in
 * instance fields, so one transmission should finish before the next one starts.
 */
public class TransmissionClient {

    /**
     * Also used by getEventsFromBatch to find where a batch's events start in mAllEvents, so
     * batching and lookup must use the same value; for example, the batch at index 2 starts at
     * offset 100.
     */
    private static final int MAX_MESSAGES_PER_BATCH = 50;

    /**
     * Obtained lazily by getHelper and released and nulled by endTransmission, so the next
     * getHelper call acquires a fresh helper.
     */
    private DatabaseHelper mDbHelper;

    /**
     * Receives onTransmissionStart before any batch is sent and onTransmissionEnds with the final
     * error, or null, once the transmission finishes.
     */
    public TransmissionClientListener handler;

    /**
     * Set to the batch count in sendTripEvents and decremented by every success or failure
     * callback; the callback that brings it to zero ends the transmission.
     */
    private int mUnsentBatchCounter = 0;
    /**
     * Batches of the current transmission, replaced on each sendTripEvents call; both response
     * callbacks look up batches here by id and position.
     */
    private List<Batch> mBatches;
    /**
     * Events that produced a message, appended in the same order as the messages across all
     * batches; rebuilt in getBatches and sliced per batch by getEventsFromBatch.
     */
    private List<Event> mAllEvents;
    private SharedPreferences mSharedPref;
    private Context mContext;

    private TripSendingResponseListener responseListener = new TripSendingResponseListener() {

        // Assigned only in onMessageSendFailure and passed to endTransmission by whichever
        // callback answers the last batch, so a single failed batch makes the whole transmission
        // report an error.
        ServiceError mError = null;

        @Override
        public void onMessageSendSuccess(BatchResult result) {
            super.onMessageSendSuccess(result);
            new LogManager().i("PhoneAsMHub", "Send batch success: " + result.BatchId);

            // The id is matched case-insensitively; an unknown id skips the status update but
            // still counts toward the counter below.
            Batch sentBatch = getBatchWithId(result.BatchId);
            if (sentBatch != null) {
                // A transport success can still carry an invalid result, and its events are then
                // stored as FAILED_TO_SEND rather than DELIVERED.
                if (result.IsValid) {
                    changeStatusForEvents(getEventsFromBatch(sentBatch), EventStatus.DELIVERED);
                } else {
                    changeStatusForEvents(getEventsFromBatch(sentBatch), EventStatus.FAILED_TO_SEND);
                }
            }

            // Decremented whether or not the batch was found, so every response counts once.
            mUnsentBatchCounter--;

            // After the last response the stored odometer is reset to 0 and the unsent-trip
            // notification flag is cleared before the helper is released and the handler notified.
            if (mUnsentBatchCounter == 0) {
                new LogManager().i("PhoneAsMHub", mError == null ? "All batches sent successfully" : "Error occurred when sending batches");
                mSharedPref.edit().putFloat("OdometerValue", 0).apply();
                resetNotification();
                endTransmission(mError);
            }
        }

        @Override
        public void onMessageSendFailure(ServiceError error, String batchId) {
            super.onMessageSendFailure(error, batchId);

            // Kept so that a later success callback that answers the last batch still reports this
            // error.
            mError = error;
            Batch failedBatch = getBatchWithId(batchId);
            if (failedBatch != null) {
                changeStatusForEvents(getEventsFromBatch(failedBatch), EventStatus.FAILED_TO_SEND);
            }

            new LogManager().i("PhoneAsMHub", "Send batch failure: " + batchId + "," + mContext.getString(ServiceError.getErrorMessage(error)));
            mUnsentBatchCounter--;

            // When the last response is a failure, the odometer and notification flag are left as
            // they are; only the transmission is ended.
            if (mUnsentBatchCounter == 0) {
                endTransmission(mError);
            }
        }
    };

    /**
     * Empty callbacks; this listener is attached to a connection only when sendMProfilerMessages
     * gets checkResponse as true.
     */
    private MProfilerResponseListener MProfilerResponseListener = new MProfilerResponseListener() {
        @Override
        public void onMessageSendSuccess(MProfilerBatchResult result) {
        }

        @Override
        public void onMessageSendFailure(MProfilerError error, UUID batchId) {
        }

    };

    /**
     * Preferences come from the application context; the given context is kept for string lookup,
     * the database helper and connection creation.
     */
    public TransmissionClient(Context context) {
        mContext = context;
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
    }

    // region TransmissionClient

    public void setHandler(TransmissionClientListener handler) {
        this.handler = handler;
    }

    /**
     * The pending events are loaded before the bulk PENDING to SENDING update, so the list sent is
     * the one that existed just before the status change.
     */
    private void transferAllPendingEvents() {
        List<Event> events = getHelper().getAllEventsWithStatus(EventStatus.PENDING);
        new LogManager().i("PhoneAsMHub", (events == null ? 0 : events.size()) + " pending events queued to be sent");
        changeStatusForAllEvents(EventStatus.PENDING, EventStatus.SENDING);

        sendTripEvents(events);
    }

    /**
     * Failed events are moved back to PENDING together with new ones, so a retry resends them;
     * getHelper runs first, which makes mDbHelper non-null by the time the trip is saved.
     */
    void queueTripEvents(Trip trip) {
        getHelper().updateSingleTripEventStatus(trip, EventStatus.NEW, EventStatus.PENDING);
        getHelper().updateSingleTripEventStatus(trip, EventStatus.FAILED_TO_SEND, EventStatus.PENDING);

        trip.setStatus(EventStatus.PENDING);
        mDbHelper.updateTrip(trip);
    }

    /**
     * Events are fetched before their status changes from PENDING to SENDING and the trip is
     * marked SENDING; results are then written back by the response listener.
     */
    void transferSingleTrip(Trip trip) {
        List<Event> events = getHelper().getAllUnsentEventsForTrip(trip);
        new LogManager().i("PhoneAsMHub", (events == null ? 0 : events.size()) + " all single trip events queued to be sent");

        getHelper().updateSingleTripEventStatus(trip, EventStatus.PENDING, EventStatus.SENDING);

        trip.setStatus(EventStatus.SENDING);
        mDbHelper.updateTrip(trip);

        sendTripEvents(events);
    }

    /**
     * The null check makes a second call skip the release; nulling the field lets a later
     * getHelper call acquire the helper again.
     */
    private void endTransmission(ServiceError error) {
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mDbHelper = null;
        }

        if (handler != null) {
            handler.onTransmissionEnds(error);
        }
    }

    // endregion

    private List<Message> getMessages(List<Event> allEvents) {
        // Events with no trip and types with no builder here, such as the geofence types, produce
        // no message. Each message id is its position in this batch's list, so ids restart at 0 in
        // every batch. Each event that produced a message is appended to mAllEvents in the same
        // order.
        List<Message> messages = new LinkedList<>();

        for (Event event : allEvents) {
            if (event.trip == null) {
                continue;
            }

            Message message = null;

            if (event.type == EventType.RegularPosition) {
                message = getPeriodicPositionMessage(event);
            } else if (event.type == EventType.TachographData) {
                message = getTachographMessage(event);
            } else if (event.type == EventType.TripStartup) {
                message = getTripStartupMessage(event);
            } else if (event.type == EventType.TripShutdown) {
                message = getTripShutdownMessage(event);
            } else if (event.type == EventType.DriverBehaviourAcceleration) {
                message = getAccelerationMessage(event);
            } else if (event.type == EventType.DriverBehaviourExcessiveBraking) {
                message = getBreakingMessage(event);
            } else if (event.type == EventType.DriverBehaviourCornering) {
                message = getCorneringMessage(event);
            }

            if (message != null) {
                message.setId(messages.size());
                messages.add(message);
                mAllEvents.add(event);
            }
        }

        return messages;
    }

    /**
     * The header uses source 21 and the given coordinates, then goes inside a GeofenceEntry or
     * GeofenceExit proto; for any other type the body stays null and only the unit id and event id
     * are set.
     */
    private Message getGeofencingMessage(String unitId, EventType type, double latitude, double longitude) {
        String geofencingEncodedMsg = null;

        EventHeaderProto.EventHeader.Builder headerBuilder = EventHeaderProto.EventHeader.newBuilder();
        headerBuilder.setSource(21);
        headerBuilder.setUnitId(unitId);
        headerBuilder.setTemplateId(type.getEventId());
        headerBuilder.setDescription(type.getEventName());
        headerBuilder.setLatitude(latitude);
        headerBuilder.setLongitude(longitude);

        switch (type) {
            case GeofenceEntry:
                GeofenceEntryProto.GeofenceEntry.Builder geofenceEntryBuilder = GeofenceEntryProto.GeofenceEntry.newBuilder();
                geofenceEntryBuilder.setHeader(headerBuilder.build());
                new LogManager().i("PhoneAsMHub", "Building geofencing event: " + geofenceEntryBuilder.toString());
                geofencingEncodedMsg = Base64.encodeToString(geofenceEntryBuilder.build().toByteArray(), Base64.NO_WRAP);
                break;
            case GeofenceExit:
                GeofenceExitProto.GeofenceExit.Builder geofenceExitBuilder = GeofenceExitProto.GeofenceExit.newBuilder();
                geofenceExitBuilder.setHeader(headerBuilder.build());
                new LogManager().i("PhoneAsMHub", "Building geofencing event: " + geofenceExitBuilder.toString());
                geofencingEncodedMsg = Base64.encodeToString(geofenceExitBuilder.build().toByteArray(), Base64.NO_WRAP);
                break;
        }

        // The unit id is read back from the builder, so it is exactly what the header carries.
        return new Message(headerBuilder.getUnitId(), type.getEventId(), geofencingEncodedMsg);
    }

    /**
     * getBatches returns null for null or empty input after it has already called endTransmission,
     * so nothing else happens then. The counter is set before any send, so callbacks that arrive
     * during the loop decrement a correct count.
     */
    private void sendTripEvents(List<Event> allEvents) {
        mBatches = getBatches(allEvents, MAX_MESSAGES_PER_BATCH);
        if (mBatches != null) {
            mUnsentBatchCounter = mBatches.size();

            if (handler != null) {
                handler.onTransmissionStart();
            }

            for (Batch b : mBatches) {
                // Batches without messages are not sent.
                if (b.hasMessages()) {
                    SCPSmartDriveManager.getInstance(mContext).getCCHelper().sendTripEvents(b, responseListener);
                }
            }
        }
    }

    /**
     * Both messages share the same unit and type; the first carries the geofence area coordinates
     * and the second the driver location. They are sent without a response listener and change no
     * event status, counter or batch list.
     */
    public void sendGeofencingEvent(String unitId, EventType type, double geofenceAreaLatitude, double geofenceAreaLongitude, double driverLocationLatitude, double driverLocationLongitude) {
        Message mStartMessage = getGeofencingMessage(unitId, type, geofenceAreaLatitude, geofenceAreaLongitude);
        new LogManager().i("PhoneAsMHub", "Sending geofencing event start: " + mStartMessage.getBody());
        Message mEndMessage = getGeofencingMessage(unitId, type, driverLocationLatitude, driverLocationLongitude);
        new LogManager().i("PhoneAsMHub", "Sending geofencing event end: " + mEndMessage.getBody());
        List<Message> allMessages = new ArrayList<>();
        allMessages.add(mStartMessage);
        allMessages.add(mEndMessage);
        sendMProfilerMessages(allMessages, false);
    }

    /**
     * The slice starts at batchIndex times 50 and spans as many events as the batch has messages;
     * for example, a batch at index 1 with 30 messages maps to mAllEvents entries 50 to 79. If
     * mAllEvents is too short, an empty list is returned and no status changes.
     */
    private List<Event> getEventsFromBatch(Batch batch) {
        List<Event> events = new LinkedList<>();

        if (mAllEvents.size() >= mBatches.indexOf(batch) * MAX_MESSAGES_PER_BATCH + batch.Events.size()) {
            // subList returns a view backed by mAllEvents, not a copy.
            events = mAllEvents.subList(mBatches.indexOf(batch) * MAX_MESSAGES_PER_BATCH, mBatches.indexOf(batch) * MAX_MESSAGES_PER_BATCH + batch.Events.size());
        }

        return events;
    }

    /**
     * One bulk update over every stored event with startStatus, not only the events of this
     * transmission.
     */
    private void changeStatusForAllEvents(EventStatus startStatus, EventStatus endStatus) {
        getHelper().updateEventStatus(startStatus, endStatus);
    }

    /**
     * Each event is updated and saved on its own, so an empty list changes nothing.
     */
    private void changeStatusForEvents(List<Event> events, EventStatus status) {
        for (Event e : events) {
            e.status = status;
            getHelper().updateEvent(e);
        }
    }

    /**
     * Linear search over the current batches; returns null when no batch id matches.
     */
    private Batch getBatchWithId(String id) {
        for (Batch b : mBatches) {
            if (b.batch_id.equalsIgnoreCase(id)) {
                return b;
            }
        }

        return null;
    }

    /**
     * Null or empty input ends the transmission at once with no error. mAllEvents is reset here,
     * so it only ever holds events from the latest call.
     */
    private List<Batch> getBatches(List<Event> allEvents, int batchSize) {
        if (allEvents == null || allEvents.size() < 1) {
            endTransmission(null);
            return null;
        }

        mAllEvents = new LinkedList<>();
        List<Batch> batches = new LinkedList<>();
        // Carries the end time of the previous batch's last event into the next batch so that
        // their time ranges do not overlap.
        DateTime end = null;

        for (int i = 0; i < allEvents.size(); i += batchSize) {
            // For example, 120 events with batchSize 50 give i = 0, 50 and 100 and batches of 50,
            // 50 and 20 events.
            int numItems = Math.min(allEvents.size() - i, batchSize); // the last batch may be smaller
            Batch batch = new Batch();
            new LogManager().i("PhoneAsMHub", "Creating batch " + batch.batch_id);

            batch.DeviceName = Build.MANUFACTURER + " " + Build.MODEL;

            List<Event> batchEvents = allEvents.subList(i, i + numItems);
            for (Event e : batchEvents) {
                // The first event in the batch that has a trip supplies both the trip id and the
                // device serial number.
                if (batch.TripId == null && e.trip != null) {
                    batch.TripId = e.trip.portalId;
                }

                if (batch.DeviceId == null && e.trip != null) {
                    batch.DeviceId = e.trip.unitSerialNumber;
                }

                if (batch.Start == null) {
                    // The first batch starts at its first event's start time; later batches start
                    // one second after the previous batch ended, so an end of 10:00:00 gives a
                    // next start of 10:00:01.
                    batch.Start = end != null ? end.plusSeconds(1).toString() : e.startTime.toString();
                }

                // Overwritten by every event, so the batch ends at the last event's end time, or
                // its start time when it has no end time.
                if (e.endTime != null) {
                    batch.End = e.endTime.toString();
                    end = e.endTime;
                } else {
                    batch.End = e.startTime.toString();
                    end = e.startTime;
                }

                if (e.type == EventType.TripStartup) {
                    batch.ContainsTripStart = true;
                }

                if (e.type == EventType.TripShutdown) {
                    batch.ContainsTripEnd = true;
                }
            }

            // Built after the metadata, so events skipped by getMessages still shape Start, End
            // and the trip flags without adding messages.
            batch.Events = getMessages(batchEvents);

            batches.add(batch);
        }

        new LogManager().i("PhoneAsMHub", batches.size() + " created");
        return batches;
    }

    /**
     * Carries only the trip id and the common header.
     */
    private Message getTripStartupMessage(Event event) {
        TripStartupProto.TripStartup.Builder tripStartupBuilder = TripStartupProto.TripStartup.newBuilder();
        tripStartupBuilder.setTripId(event.trip.id);
        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        tripStartupBuilder.setHeader(headerBuilder.build());

        String tripStartupEncodedMsg = Base64.encodeToString(tripStartupBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), tripStartupEncodedMsg);
    }

    /**
     * Distance is the trip total multiplied by 1000 and truncated, so 12.3456 becomes 12345.
     */
    private Message getTripShutdownMessage(Event event) {
        Event tripStartup = event.trip.tripStart;

        TripShutdownProto.TripShutdown.Builder tripShutdownBuilder = TripShutdownProto.TripShutdown.newBuilder();
        tripShutdownBuilder.setTripId(event.trip.id);
        tripShutdownBuilder.setTripDistanceMeters((int) (event.trip.distance * 1000));
        // A stored positive duration wins; otherwise it is computed from the startup event; with
        // neither, the duration field is left unset.
        if (event.tripDuration > 0) {
            tripShutdownBuilder.setTripDurationSeconds((int) event.tripDuration);
        } else if (tripStartup != null) {
            // For example, a startup at 08:00:00 and a shutdown at 08:45:30 give 2730 seconds.
            tripShutdownBuilder.setTripDurationSeconds((int) new Duration(tripStartup.timestamp, event.timestamp).getStandardSeconds());
        }
        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        tripShutdownBuilder.setHeader(headerBuilder.build());

        String tripShutdownEncodedMsg = Base64.encodeToString(tripShutdownBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), tripShutdownEncodedMsg);
    }

    /**
     * Uses the event's own distance rather than the trip total, with the same duration fallback as
     * the shutdown message.
     */
    private Message getPeriodicPositionMessage(Event event) {
        Event tripStartup = event.trip.tripStart;

        PeriodicPositionProto.PeriodicPosition.Builder rpBuilder = PeriodicPositionProto.PeriodicPosition.newBuilder();
        rpBuilder.setTripDistanceMeters((int) (event.distance * 1000));
        if (event.tripDuration > 0) {
            rpBuilder.setTripDurationSeconds((int) event.tripDuration);
        } else if (tripStartup != null) {
            rpBuilder.setTripDurationSeconds((int) new Duration(tripStartup.timestamp, event.timestamp).getStandardSeconds());
        }
        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        rpBuilder.setHeader(headerBuilder.build());

        String rpEncodedMsg = Base64.encodeToString(rpBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), rpEncodedMsg);
    }

    private Message getTachographMessage(Event event) {
        TachographDataProto.TachographData.Builder tdBuilder = TachographDataProto.TachographData.newBuilder();
        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        tdBuilder.setHeader(headerBuilder.build());

        // The rpm is always sent as 0; the message otherwise holds only the header.
        tdBuilder.setRpm(0);

        String tachographEncodedMsg = Base64.encodeToString(tdBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), tachographEncodedMsg);
    }

    private Message getAccelerationMessage(Event event) {
        // The preference is stored as a string; with the default 0.4 the threshold passed on is
        // 0.3. A value that cannot be parsed makes Float.parseFloat throw NumberFormatException.
        float accelerationThreshold = Float.parseFloat(mSharedPref.getString("AcceleratingThreshold", "0.4"));
        accelerationThreshold -= 0.1f;
        DriverBehaviourAccelerationProto.DriverBehaviourAcceleration.Builder dbAccelerationBuilder = DriverBehaviourAccelerationProto.DriverBehaviourAcceleration.newBuilder();

        dbAccelerationBuilder.setAccelerometerX(event.accelerometerX);
        // The Y field receives the average Y reading, not a single sample.
        dbAccelerationBuilder.setAccelerometerY(event.averageAccelerometerY);
        dbAccelerationBuilder.setAccelerometerZ(event.accelerometerZ);
        dbAccelerationBuilder.setDistanceMeters(event.eventDistance);
        dbAccelerationBuilder.setDurationSeconds(event.eventDuration);
        dbAccelerationBuilder.setExceededAccelerometerYLimit(event.getExceededAccelerometerY(accelerationThreshold));
        dbAccelerationBuilder.setSpecificAverageAccelerometerY(event.averageAccelerometerY);
        dbAccelerationBuilder.setSpecificMaximumAccelerometerY(event.maximumAccelerometerY);
        // The start GPS status is always sent as valid, whatever the event recorded.
        dbAccelerationBuilder.setStartGpsStatus(GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.getNumber());
        dbAccelerationBuilder.setStartSpeed((int) event.startSpeed);
        dbAccelerationBuilder.setMaximumSpeed(event.maxSpeed);
        dbAccelerationBuilder.setStartLatitude(event.startLatitude);
        dbAccelerationBuilder.setStartLongitude(event.startLongitude);

        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        dbAccelerationBuilder.setHeader(headerBuilder.build());

        String eventEncodedMsg = Base64.encodeToString(dbAccelerationBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), eventEncodedMsg);
    }

    private Message getBreakingMessage(Event event) {
        // Same scheme as acceleration but lowered by 0.05, so the default 0.4 becomes 0.35.
        float breakingThreshold = Float.parseFloat(mSharedPref.getString("BreakingThreshold", "0.4"));
        breakingThreshold -= 0.05f;
        DriverBehaviourExcessiveBrakingProto.DriverBehaviourExcessiveBraking.Builder dbBrakingBuilder = DriverBehaviourExcessiveBrakingProto.DriverBehaviourExcessiveBraking.newBuilder();

        dbBrakingBuilder.setAccelerometerX(event.accelerometerX);
        dbBrakingBuilder.setAccelerometerY(event.averageAccelerometerY);
        dbBrakingBuilder.setAccelerometerZ(event.accelerometerZ);
        dbBrakingBuilder.setDistanceMeters(event.eventDistance);
        dbBrakingBuilder.setDurationSeconds(event.eventDuration);
        dbBrakingBuilder.setExceededAccelerometerYLimit(event.getExceededAccelerometerY(breakingThreshold));
        dbBrakingBuilder.setSpecificAverageAccelerometerY(event.averageAccelerometerY);
        dbBrakingBuilder.setSpecificMaximumAccelerometerY(event.maximumAccelerometerY);
        dbBrakingBuilder.setStartGpsStatus(GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.getNumber());
        dbBrakingBuilder.setStartSpeed((int) event.startSpeed);
        dbBrakingBuilder.setMaximumSpeed(event.maxSpeed);
        dbBrakingBuilder.setStartLatitude(event.startLatitude);
        dbBrakingBuilder.setStartLongitude(event.startLongitude);

        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        dbBrakingBuilder.setHeader(headerBuilder.build());

        String eventEncodedMsg = Base64.encodeToString(dbBrakingBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), eventEncodedMsg);
    }

    private Message getCorneringMessage(Event event) {
        // Cornering uses the X axis; the default 0.35 lowered by 0.05 gives 0.30.
        float corneringThreshold = Float.parseFloat(mSharedPref.getString("CorneringThreshold", "0.35"));
        corneringThreshold -= 0.05f;
        DriverBehaviourCorneringProto.DriverBehaviourCornering.Builder dbCorneringBuilder = DriverBehaviourCorneringProto.DriverBehaviourCornering.newBuilder();

        dbCorneringBuilder.setAccelerometerX(event.averageAccelerometerX);
        dbCorneringBuilder.setAccelerometerY(event.accelerometerY);
        dbCorneringBuilder.setAccelerometerZ(event.accelerometerZ);
        dbCorneringBuilder.setDistanceMeters(event.eventDistance);
        dbCorneringBuilder.setDurationSeconds(event.eventDuration);
        dbCorneringBuilder.setExceededAccelerometerXLimit(event.getExceededAccelerometerX(corneringThreshold));
        dbCorneringBuilder.setSpecificAverageAccelerometerX(event.averageAccelerometerX);
        dbCorneringBuilder.setSpecificMaximumAccelerometerX(event.maximumAccelerometerX);
        dbCorneringBuilder.setStartGpsStatus(GpsStatusTypeProto.GpsStatusType.GPS_STATUS_VALID.getNumber());
        dbCorneringBuilder.setStartSpeed((int) event.startSpeed);
        dbCorneringBuilder.setMaximumSpeed(event.maxSpeed);
        dbCorneringBuilder.setStartLatitude(event.startLatitude);
        dbCorneringBuilder.setStartLongitude(event.startLongitude);

        EventHeaderProto.EventHeader.Builder headerBuilder = getHeaderForEvent(event);
        dbCorneringBuilder.setHeader(headerBuilder.build());

        String eventEncodedMsg = Base64.encodeToString(dbCorneringBuilder.build().toByteArray(), Base64.NO_WRAP);
        return new Message(headerBuilder.getUnitId(), event.type.getEventId(), eventEncodedMsg);
    }

    /**
     * Shared by every trip message builder; the builder is returned unbuilt so callers can still
     * read the unit id from it.
     */
    private EventHeaderProto.EventHeader.Builder getHeaderForEvent(Event event) {
        EventHeaderProto.EventHeader.Builder headerBuilder = EventHeaderProto.EventHeader.newBuilder();
        headerBuilder.setSource(21);
        headerBuilder.setTemplateId(event.type.getEventId());
        headerBuilder.setDescription(event.type.getEventName());
        // The event odometer is truncated to an int and then offset by the server value; for
        // example, 1523.8 with an offset of 100000 gives 101523.
        headerBuilder.setOdometer((int) event.odometer + mSharedPref.getInt("OdometerServerValue", 0));
        // Reads event.trip, so the event must have a trip, which getMessages checks before calling
        // any builder.
        headerBuilder.setUnitId(event.trip.getUnitSerialNumberExcludingNullValues());
        // Converts to UTC epoch milliseconds and divides by 1000, dropping any fraction of a
        // second.
        headerBuilder.setUtcTimestampSeconds(event.timestamp.toDateTime(DateTimeZone.UTC).getMillis() / 1000);
        headerBuilder.setLatitude(event.latitude);
        headerBuilder.setLongitude(event.longitude);

        //don't send invalid speed
        if (event.speed >= 0 && event.speed < 300) {
            // Speeds below 0 or at or above 300 leave the field unset rather than sending a
            // placeholder.
            headerBuilder.setSpeed((int) event.speed);
        }

        // A negative direction likewise leaves the field unset.
        if (event.direction >= 0) {
            headerBuilder.setDirection((int) event.direction);
        }

        headerBuilder.setTripSpeedSource(TripSpeedSourceProto.TripSpeedSource.TRIP_SPEED_SOURCE_GPS);
        headerBuilder.setGeneralStatus(0x24);
        return headerBuilder;
    }

    private void resetNotification() {
        // Clearing this flag lets the unsent-trip notification be shown again later.
        mSharedPref.edit().putBoolean("UnsentTripNotificationShown", false).apply();
    }

    private DatabaseHelper getHelper() {
        if (mDbHelper == null) {
            // Acquired on first use and kept until endTransmission releases it.
            mDbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }

        return mDbHelper;
    }

    // sends messages directly over MProfilerConnection - used for geofencing
    private void sendMProfilerMessages(List<Message> events, boolean checkResponse) {
        // Each batch gets its own connection; a response handler is attached only when
        // checkResponse is true, and empty batches are not sent.
        List<MProfilerBatch> batches = getMProfilerBatches(events, MAX_MESSAGES_PER_BATCH);
        for (MProfilerBatch b : batches) {
            MProfilerConnection MProfilerConnection = new MProfilerConnection(mContext);

            if (checkResponse)
                MProfilerConnection.setHandler(MProfilerResponseListener);

            if (b.hasMessages()) {
                MProfilerConnection.sendMessageBatch(b);
            }
        }
    }

    /**
     * Static and free of transmission state, so it neither touches the counter nor ends a
     * transmission; empty input yields an empty list.
     */
    private static List<MProfilerBatch> getMProfilerBatches(List<Message> allEvents, int batchSize) {
        List<MProfilerBatch> batches = new LinkedList<>();

        for (int i = 0; i < allEvents.size(); i += batchSize) {
            int numItems = Math.min(allEvents.size() - i, batchSize);
            MProfilerBatch batch = new MProfilerBatch();
            new LogManager().i("PhoneAsMHub", "Creating batch " + batch.batch_id);

            List<Message> batchEvents = allEvents.subList(i, i + numItems);
            // The batch holds a subList view of the input list, so that list must not be
            // structurally changed while the batch is still in use.
            batch.messages = batchEvents;
            batches.add(batch);
        }

        new LogManager().i("PhoneAsMHub", batches.size() + " created");

        return batches;
    }
}
