/*
 * Wraps the Sessions list of a reply; each element is a Session.
 */
package com.veldevan.portalapiclient.models.image_recognition;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SentSessionsResult {

    @SerializedName("Sessions")
    public List<Session> sessions;
}
