/*
 * Gson reads an error code, an error message and an Items list into this generic reply. Each
 * getter returns its field unchanged, so a key missing from the JSON reads as null.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ResultList<T> {

    @SerializedName("ErrorCode")
    public String errorCode;
    @SerializedName("ErrorMessage")
    public String errorMessage;
    @SerializedName("Items")
    public List<T> itemsList;

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<T> getItemsList() {
        return itemsList;
    }
}
