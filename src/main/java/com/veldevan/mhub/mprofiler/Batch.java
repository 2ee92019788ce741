/*
 * Groups Message events under a random UUID batch id, along with device, user and trip details and
 * trip start/end flags. Clearing the events also assigns a fresh id, so each emptied and refilled
 * batch carries a new id.
 */
package com.veldevan.mhub.mprofiler;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Batch {

    public String batch_id;
    public List<Message> Events;
    public String DeviceId;
    public String Start;
    public String End;
    public String Username;
    public String DeviceName;
    public String TripId;
    public boolean ContainsTripEnd;
    public boolean ContainsTripStart;

    public Batch() {
        this.batch_id = UUID.randomUUID().toString();
        this.Events = new LinkedList<Message>();
        this.ContainsTripEnd = false;
        this.ContainsTripStart = false;

    }

    public void addMessage(Message message) {
        this.Events.add(message);
    }

    public void clearMessages() {
        // Only the id and events are reset; trip flags and other fields keep their values.
        this.batch_id = UUID.randomUUID().toString();
        this.Events.clear();
    }

    public boolean hasMessages() { return this.Events.size() > 0; }

}
