/*
 * Request body for a user. The constructor sets only the user name and password; the device id,
 * terms acceptance and contact person stay null until a caller assigns them.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;
import com.veldevan.portalapiclient.models.Contacts;

public class User {

    @SerializedName("UserName")
    public String UserName;
    @SerializedName("Password")
    public String Password;
    @SerializedName("DeviceId")
    public String DeviceId;
    @SerializedName("TermsAndConditionsAcceptance")
    public String TermsAndConditionsAcceptance;
    @SerializedName("ContactPerson")
    public Contacts ContactPerson;

    /**
     * The parameter names are lowercase, but they fill the capitalised public fields that Gson
     * writes.
     */
    public User(String username, String password) {
        UserName = username;
        Password = password;
    }
}
