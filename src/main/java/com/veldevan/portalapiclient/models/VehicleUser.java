/*
 * Holds a single UserName string, read from JSON or written to it.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class VehicleUser {

    @SerializedName("UserName")
    public String userName;
}
