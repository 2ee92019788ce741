/*
 * Wraps the OData "value" array; T must reach Gson as a full generic type.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ODataResponse<T> {

    @SerializedName("value")
    public List<T> dataList;

    public List<T> getDataList() {
        return dataList;
    }
}
