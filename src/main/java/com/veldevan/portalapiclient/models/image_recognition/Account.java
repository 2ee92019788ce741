/*
 * An account read from JSON: a user name and the id of its user account group.
 */
package com.veldevan.portalapiclient.models.image_recognition;

import com.google.gson.annotations.SerializedName;

public class Account {

    @SerializedName("UserAccountGroupId")
    public int userAccountGroupId;
    @SerializedName("UserName")
    public String userName;
}
