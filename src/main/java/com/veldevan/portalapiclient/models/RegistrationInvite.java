/*
 * An invitation's fleet name, code and contact person, read by Gson through getters;
 * getContactPerson returns null when the JSON has no ContactPerson object.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class RegistrationInvite {

    @SerializedName("FleetName")
    public String fleetName;
    @SerializedName("InvitationCode")
    public String invitationCode;
    @SerializedName("ContactPerson")
    public Contacts contactPerson;

    public String getFleetName() {
        return fleetName;
    }

    public String getInvitationCode() {
        return invitationCode;
    }

    public Contacts getContactPerson() {
        return contactPerson;
    }
}
