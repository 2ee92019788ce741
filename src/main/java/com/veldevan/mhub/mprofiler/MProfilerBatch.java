package com.veldevan.mhub.mprofiler;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Messages sent straight to the MProfiler service under one random batch_id.
 */
public class MProfilerBatch {

    public UUID batch_id;
    public List<Message> messages;

    public MProfilerBatch() {
        this.batch_id = UUID.randomUUID();
        this.messages = new LinkedList<>();
    }

    public boolean hasMessages() {
        return messages != null && messages.size() > 0;
    }
}
