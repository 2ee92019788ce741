/*
 * A geometry read from JSON: a type string and coordinates nested three lists deep.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Geometry {

    @SerializedName("Type")
    public String type;
    @SerializedName("Coordinates")
    public List<List<List<Double>>> coordinates;
}
