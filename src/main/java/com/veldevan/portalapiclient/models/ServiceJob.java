package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Serializable: screens hand a job to each other as an Intent extra.
 */
public class ServiceJob implements Serializable {

    private static final long serialVersionUID = 1L;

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

    public enum Type {
        Service,
        Repair,
        Inspection,
        Tires,
        Other
    }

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
}
