/*
 * An item's id, name and type as Gson reads them, with getters; Serializable with version 1 so it
 * can be written and read as a Java object.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Item implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("ItemId")
    public int itemId;
    @SerializedName("Name")
    public String name;
    @SerializedName("Type")
    public String type;

    public int getItemId() {
        return itemId;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
