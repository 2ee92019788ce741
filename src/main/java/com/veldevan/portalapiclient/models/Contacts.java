/*
 * Holds a contact's name, phone numbers, email and postal address as Gson reads them; being
 * Serializable lets it be written inside the Serializable models that hold it, such as
 * PolicyCustomer.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Contacts implements Serializable {

    /**
     * Fixed at 1 so stored copies still read after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("Email")
    public String email;
    @SerializedName("Phone")
    public String phone;
    @SerializedName("MobilePhone")
    public String mobilePhone;
    @SerializedName("FirstName")
    public String firstName;
    @SerializedName("Name")
    public String name;
    @SerializedName("Type")
    public String type;
    @SerializedName("Country")
    public String country;
    @SerializedName("ZipCode")
    public String zipCode;
    @SerializedName("City")
    public String city;
    @SerializedName("Address")
    public String address;
}
