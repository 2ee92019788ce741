/*
 * A rule read from JSON: its Id, name, description and a badge image URL, all kept as plain public
 * fields.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class Rule {

    @SerializedName("Id")
    public int id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Description")
    public String description;
    @SerializedName("BadgeImageUrl")
    public String badgeImageUrl;
}
