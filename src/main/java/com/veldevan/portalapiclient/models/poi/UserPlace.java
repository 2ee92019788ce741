/*
 * A named place read from JSON: a boxed id, which stays null when absent, and its Geometry.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

public class UserPlace {

    @SerializedName("Id")
    public Long id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Geometry")
    public Geometry geometry;
}
