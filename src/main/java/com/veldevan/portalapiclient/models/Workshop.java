/*
 * A workshop read from JSON: id, name, short and full address, and phone number, each with a
 * getter that returns the field. It is Serializable with a fixed serialVersionUID because
 * ServiceJob writes it into a Parcel with writeSerializable.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Workshop implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("Id")
    public int id;
    @SerializedName("Name")
    public String name;
    @SerializedName("Address")
    public String address;
    @SerializedName("FullAddress")
    public String fullAddress;
    @SerializedName("Phone")
    public String phone;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getFullAddress() {
        return fullAddress;
    }

    public String getPhone() {
        return phone;
    }
}
