/*
 * One session read from JSON: its order reference, its access group id, and a status kept as text.
 */
package com.veldevan.portalapiclient.models.image_recognition;

import com.google.gson.annotations.SerializedName;

public class Session {

    @SerializedName("OrderReference")
    public String orderReference;
    @SerializedName("AccessGroupId")
    public int accessGroupId;
    @SerializedName("Status")
    public String status;
}
