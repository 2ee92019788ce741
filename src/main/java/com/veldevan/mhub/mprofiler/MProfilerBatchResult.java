package com.veldevan.mhub.mprofiler;

/**
 * The MProfiler service's answer to one MProfilerBatch.
 */
public class MProfilerBatchResult {
    public String BatchId;
    public boolean IsValid;
}
