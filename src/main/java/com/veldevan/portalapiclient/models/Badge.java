/*
 * Holds a badge as Gson reads it from JSON and carries it between Android components as a Parcel.
 * writeToParcel and the Parcel constructor must write and read the fields in exactly the same
 * order. CREATOR is how Android rebuilds an instance, or an array, from a Parcel.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

/**
 * Parcelable: the badge popup gets it as an argument.
 */
public class Badge implements Parcelable {

    @SerializedName("Id")
    public int id;
    @SerializedName("BadgeName")
    public String badgeName;
    @SerializedName("BadgeImageUrl")
    public String badgeImageUrl;
    @SerializedName("DescriptionFull")
    public String descriptionFull;
    /**
     * "Active" once earned.
     */
    @SerializedName("Status")
    public String status;
    @SerializedName("DateCreatedUtc")
    public DateTime dateCreatedUtc;
    @SerializedName("CurrencyAmountAwarded")
    public int currencyAmountAwarded;
    @SerializedName("ExperiencePointAmountAwarded")
    public int experiencePointAmountAwarded;

    public Badge() {
    }

    protected Badge(Parcel in) {
        id = in.readInt();
        badgeName = in.readString();
        badgeImageUrl = in.readString();
        descriptionFull = in.readString();
        status = in.readString();
        long millis = in.readLong();
        // Long.MIN_VALUE is the marker writeToParcel writes for a null date, so it reads back as
        // null; any other value becomes a DateTime in the default time zone.
        dateCreatedUtc = millis == Long.MIN_VALUE ? null : new DateTime(millis);
        currencyAmountAwarded = in.readInt();
        experiencePointAmountAwarded = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(badgeName);
        dest.writeString(badgeImageUrl);
        dest.writeString(descriptionFull);
        dest.writeString(status);
        // A field added here must be added at the same spot in the Parcel constructor, or every
        // later read gets the wrong value.
        dest.writeLong(dateCreatedUtc == null ? Long.MIN_VALUE : dateCreatedUtc.getMillis());
        dest.writeInt(currencyAmountAwarded);
        dest.writeInt(experiencePointAmountAwarded);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public static final Creator<Badge> CREATOR = new Creator<Badge>() {
        @Override
        public Badge createFromParcel(Parcel in) {
            return new Badge(in);
        }

        @Override
        public Badge[] newArray(int size) {
            return new Badge[size];
        }
    };
}
