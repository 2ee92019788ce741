/*
 * Balance is an Integer, so a missing key leaves it null; levels are ExperienceLevel entries.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Experience {

    @SerializedName("Balance")
    public Integer balance;
    @SerializedName("ExperienceLevels")
    public List<ExperienceLevel> experienceLevels;
}
