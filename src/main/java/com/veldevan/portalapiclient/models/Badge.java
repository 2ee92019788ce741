package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Badge {

    @SerializedName("Id")
    public int id;
    @SerializedName("BadgeName")
    public String badgeName;
    @SerializedName("BadgeImageUrl")
    public String badgeImageUrl;
    @SerializedName("DescriptionFull")
    public String descriptionFull;
    @SerializedName("Status")
    public String status;
    @SerializedName("DateCreatedUtc")
    public DateTime dateCreatedUtc;
    @SerializedName("CurrencyAmountAwarded")
    public int currencyAmountAwarded;
    @SerializedName("ExperiencePointAmountAwarded")
    public int experiencePointAmountAwarded;
}
