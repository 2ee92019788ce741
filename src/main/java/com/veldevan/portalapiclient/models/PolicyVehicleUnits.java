/*
 * An id, friendly name and contact person as Gson reads them, with no getters.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class PolicyVehicleUnits {

    @SerializedName("Id")
    public int id;
    @SerializedName("FriendlyName")
    public String friendlyName;
    @SerializedName("ContactPerson")
    public Contacts contactPerson;
}
