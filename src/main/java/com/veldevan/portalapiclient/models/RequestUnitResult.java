/*
 * Gson fills these two public fields from the Id and Status keys of a JSON object.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class RequestUnitResult {

    @SerializedName("Id")
    public int id;
    @SerializedName("Status")
    public String status;
}
