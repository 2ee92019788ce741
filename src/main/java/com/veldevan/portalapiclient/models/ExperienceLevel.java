/*
 * One level's name and the experience point count at which it starts, as Gson reads them, with a
 * getter for each.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class ExperienceLevel {

    @SerializedName("ExperiencePointStart")
    public int experiencePointStart;
    @SerializedName("ExperienceLevelName")
    public String experienceLevelName;

    public int getExperiencePointStart() {
        return experiencePointStart;
    }

    public String getExperienceLevelName() {
        return experienceLevelName;
    }
}
