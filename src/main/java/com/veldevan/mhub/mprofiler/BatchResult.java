package com.veldevan.mhub.mprofiler;

/**
 * The portal's answer to one uploaded Batch.
 */
public class BatchResult {
    public String BatchId;
    public boolean IsValid;
}
