/*
 * Generic list result: count from "Count" and the items from "Data"; Gson must be given the full
 * generic type, or the items come back as maps instead of T.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EntityList<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("Count")
    public int count;
    @SerializedName("Data")
    public List<T> dataList;

    public int getCount() {
        return count;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
