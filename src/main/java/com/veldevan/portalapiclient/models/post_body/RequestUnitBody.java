/*
 * Request body for a unit request: a contact person, notes, and whether the agreement was
 * accepted.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;
import com.veldevan.portalapiclient.models.Contacts;

public class RequestUnitBody {

    @SerializedName("ContactPerson")
    public Contacts ContactPerson;
    @SerializedName("Notes")
    public String Notes;
    /**
     * A primitive boolean, so it is written as false unless a caller sets it.
     */
    @SerializedName("AgreementAccepted")
    public boolean AgreementAccepted;
}
