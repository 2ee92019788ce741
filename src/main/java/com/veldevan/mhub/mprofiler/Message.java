package com.veldevan.mhub.mprofiler;

/**
 * One event of a batch: the event id (EventType byte) and the Base64 of its protobuf message.
 * The field names are the JSON names the server reads.
 */
public class Message {

    private int Id;
    private String UnitId;
    private byte EventId;
    private String Body;

    public Message(String unitId, byte eventId, String body) {
        this.UnitId = unitId;
        this.EventId = eventId;
        this.Body = body;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public String getBody() {
        return Body;
    }
}
