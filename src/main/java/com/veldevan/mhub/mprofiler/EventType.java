package com.veldevan.mhub.mprofiler;

/**
 * Enum with event IDs & names
 */
public enum EventType {

    /**
     * The byte ids are not in declaration order, so ordinal() is not the event id; look values up
     * by getEventId(). Every id is below 0x80, so each cast keeps a positive byte value. Names are
     * display text only.
     */
    TripStartup((byte) 0x7A, "Trip Startup"),
    TripShutdown((byte) 0x7B, "Trip Shutdown"),
    RegularPosition((byte) 0x01, "Regular Position"),
    PolledPosition((byte) 0x02, "Polled Position"),
    TachographData((byte) 0x09, "Tachograph Data"),
    PendingEvent((byte) 0x0A, "Pending Event"),
    DriverBehaviourSpeeding((byte) 0x32,"Driver Behaviour - Speeding"),
    DriverBehaviourAcceleration((byte) 0x36,"Driver Behaviour - Acceleration"),
    DriverBehaviourExcessiveBraking((byte) 0x37,"Driver Behaviour - Excessive Braking"),
    DriverBehaviourCornering((byte) 0x38,"Driver Behaviour - Cornering"),
    DriverBehaviourExcessiveIdle((byte) 0x34,"Driver Behaviour - Excessive Idle"),
    DriverBehaviourLaneChange((byte) 0x3B,"Driver Behaviour - Lane Change"),
    GeofenceEntry((byte)0x6C,"Geofence Entry"),
    GeofenceExit((byte)0x6D,"Geofence Exit");

    private final byte eventId;
    private final String eventDescription;

    /**
     * Initialise enum
     * @param eventId event id (byte)
     * @param eventDescription Event name
     */
    EventType(byte eventId, String eventDescription) {
        this.eventId = eventId;
        this.eventDescription = eventDescription;
    }

    /**
     * Fetch event id from enum
     * @return eventId
     */
    public byte getEventId() {
        // Callers matching incoming data to an event should compare against this byte, not the
        // enum name.
        return eventId;
    }

    /**
     * Fetch event name from enum
     * @return eventName
     */
    public String getEventName() { return eventDescription; }
}
