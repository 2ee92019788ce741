/*
 * A service job read from JSON by Gson and passed between screens as a Parcel. Gson sets the
 * private fields through the no-argument constructor, and the getters return them unchanged.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: each value is
 * read back from the position where it was written. Enums travel as their constant names. Dates
 * travel as epoch milliseconds, with Long.MIN_VALUE standing for null. Rating, the item list,
 * Vehicle and Workshop travel as Java serialized objects.
 */
package com.veldevan.portalapiclient.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parcelable: screens hand a job to each other as an Intent extra.
 */
public class ServiceJob implements Parcelable {

    /**
     * Sent by name; the constants of the legacy client's ServiceJobStatus.
     */
    public enum Status {
        New,
        Booked,
        Postphoned,
        Finished,
        Canceled,
        Deleted,
    }

    /**
     * Gson matches the JSON text to a constant name, and the Parcel code also stores the name, so
     * renaming a constant breaks both.
     */
    public enum Type {
        Service,
        Repair,
        Inspection,
        Tires,
        Other
    }

    /**
     * Serializable with a fixed serialVersionUID, because writeToParcel stores it with
     * writeSerializable.
     */
    public static class Rating implements Serializable {
        private static final long serialVersionUID = 1L;

        @SerializedName("Rating")
        private float rating;

        public float getRating() {
            return rating;
        }
    }

    @SerializedName("Id")
    private int id;
    @SerializedName("Name")
    private String name;
    @SerializedName("Type")
    private Type type;
    @SerializedName("TypeText")
    private String typeText;
    @SerializedName("Status")
    private Status status;
    @SerializedName("Info")
    private String info;
    @SerializedName("DateCreated")
    private Date dateCreated;
    @SerializedName("Date")
    private Date date;
    @SerializedName("BookedDate")
    private Date bookedDate;
    @SerializedName("ActualDate")
    private Date actualDate;
    @SerializedName("ActualOdometer")
    private String actualOdometer;
    /**
     * Boxed Float, so a missing price stays null rather than becoming 0; writeValue keeps that
     * null across a Parcel.
     */
    @SerializedName("Price")
    private Float price;
    @SerializedName("Currency")
    private String currency;
    @SerializedName("Rating")
    private Rating rating;
    @SerializedName("Notes")
    private String notes;
    @SerializedName("AttachmentExists")
    private boolean attachmentExists;
    @SerializedName("Items")
    private List<Item> items;
    @SerializedName("Vehicle")
    private Vehicle vehicle;
    @SerializedName("Workshop")
    private Workshop workshop;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public String getTypeText() {
        return typeText;
    }

    public Status getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public Date getDate() {
        return date;
    }

    public Date getBookedDate() {
        return bookedDate;
    }

    public Date getActualDate() {
        return actualDate;
    }

    /**
     * The only setter here; every other field changes only through Gson or a Parcel.
     */
    public void setActualDate(Date actualDate) {
        this.actualDate = actualDate;
    }

    public String getActualOdometer() {
        return actualOdometer;
    }

    public Float getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public Rating getRating() {
        return rating;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isAttachmentExists() {
        return attachmentExists;
    }

    public List<Item> getItems() {
        return items;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public Workshop getWorkshop() {
        return workshop;
    }

    /**
     * Declared because the Parcel constructor would otherwise remove Java's default constructor,
     * which Gson uses to create the instance before it sets the fields.
     */
    public ServiceJob() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them. Moving or skipping one read
     * shifts every later value onto the wrong field.
     */
    protected ServiceJob(Parcel in) {
        id = in.readInt();
        name = in.readString();
        String typeName = in.readString();
        // A null string stands for a null enum. Any other string goes to valueOf, which throws if
        // it names no constant.
        type = typeName == null ? null : Type.valueOf(typeName);
        typeText = in.readString();
        String statusName = in.readString();
        status = statusName == null ? null : Status.valueOf(statusName);
        info = in.readString();
        dateCreated = readDate(in);
        date = readDate(in);
        bookedDate = readDate(in);
        actualDate = readDate(in);
        actualOdometer = in.readString();
        // readValue reads back the type tag that writeValue stored, so it returns null when the
        // price was null.
        price = (Float) in.readValue(Float.class.getClassLoader());
        currency = in.readString();
        rating = (Rating) in.readSerializable();
        notes = in.readString();
        // The boolean is stored as an int: 1 means true and 0 means false.
        attachmentExists = in.readInt() != 0;
        // The cast to ArrayList works because writeToParcel always stores the list as a new
        // ArrayList, or as null.
        items = (ArrayList<Item>) in.readSerializable();
        vehicle = (Vehicle) in.readSerializable();
        workshop = (Workshop) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here defines the format that the Parcel constructor reads. Both methods
        // must change together.
        dest.writeInt(id);
        dest.writeString(name);
        // Null is written as a null string so that the reader can give back a null type.
        dest.writeString(type == null ? null : type.name());
        dest.writeString(typeText);
        dest.writeString(status == null ? null : status.name());
        dest.writeString(info);
        writeDate(dest, dateCreated);
        writeDate(dest, date);
        writeDate(dest, bookedDate);
        writeDate(dest, actualDate);
        dest.writeString(actualOdometer);
        dest.writeValue(price);
        dest.writeString(currency);
        dest.writeSerializable(rating);
        dest.writeString(notes);
        dest.writeInt(attachmentExists ? 1 : 0);
        // Copies the list into an ArrayList, which is Serializable; the declared type List is not.
        dest.writeSerializable(items == null ? null : new ArrayList<>(items));
        dest.writeSerializable(vehicle);
        dest.writeSerializable(workshop);
    }

    /**
     * Long.MIN_VALUE is the null marker that writeDate writes, so it reads back as null. Any other
     * value becomes a Date with that time.
     */
    private static Date readDate(Parcel in) {
        long millis = in.readLong();
        return millis == Long.MIN_VALUE ? null : new Date(millis);
    }

    private static void writeDate(Parcel dest, Date date) {
        // For example, a null date writes Long.MIN_VALUE, while a date of 1000 ms past the epoch
        // writes 1000.
        dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written values is a file descriptor.
        return 0;
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild a ServiceJob from a
     * Parcel.
     */
    public static final Creator<ServiceJob> CREATOR = new Creator<ServiceJob>() {
        @Override
        public ServiceJob createFromParcel(Parcel in) {
            return new ServiceJob(in);
        }

        @Override
        public ServiceJob[] newArray(int size) {
            return new ServiceJob[size];
        }
    };
}
