package com.veldevan.portalapiclient;

import com.google.gson.annotations.SerializedName;

public class TrialFlow {

    /**
     * Kept as the server's text, e.g. "2026-12-31T00:00:00.0000000+00:00"; callers parse it.
     */
    @SerializedName("TrialEndDate")
    public String trialEndDate;
    @SerializedName("IsFinished")
    public boolean isFinished;
}
