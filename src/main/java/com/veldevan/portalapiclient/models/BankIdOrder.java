package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

/**
 * number is the order's number, which check and cancel take; status is "Pending", "Completed" or
 * "Failed"; errorCode names a string resource.
 */
public class BankIdOrder {

    @SerializedName("Number")
    public String number;
    @SerializedName("AutoStartToken")
    public String autoStartToken;
    @SerializedName("Status")
    public String status;
    @SerializedName("UserName")
    public String userName;
    @SerializedName("Password")
    public String password;
    @SerializedName("ErrorCode")
    public String errorCode;
}
