/*
 * The state of a trial, read from JSON: its TrialFlow, the RegistrationBody fields that were
 * submitted, and the driving data gathered so far.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;
import com.veldevan.portalapiclient.TrialFlow;
import com.veldevan.portalapiclient.models.post_body.RegistrationBody;

public class TrialStatus {

    @SerializedName("TrialFlow")
    public TrialFlow trialFlow;
    @SerializedName("Registration")
    public RegistrationBody registration;
    @SerializedName("DrivingData")
    public DrivingData drivingData;

    /**
     * The numbers are boxed types, so a key the JSON leaves out stays null instead of reading as
     * 0. The feedback list is a ResultList, so it carries its own error code and message.
     */
    public static class DrivingData {
        @SerializedName("TotalDistance")
        public Double totalDistance;
        @SerializedName("TripCount")
        public Integer tripCount;
        @SerializedName("Score")
        public Double score;
        @SerializedName("Feedback")
        public ResultList<DrivingFeedback> feedback;
    }
}
