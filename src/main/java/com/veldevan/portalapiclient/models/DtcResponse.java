package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The DTC history rows as the server sends them (OData "value").
 */
public class DtcResponse {

    @SerializedName("value")
    public List<com.google.gson.JsonObject> dataList;

    public List<com.google.gson.JsonObject> getDataList() {
        return dataList;
    }
}
