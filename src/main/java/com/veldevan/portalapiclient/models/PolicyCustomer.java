/*
 * Wraps the customer's Contacts for InsuredVehicle; Serializable like Contacts, so both serialize
 * together.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PolicyCustomer implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("Contacts")
    public Contacts contacts;

    public Contacts getContacts() {
        return contacts;
    }
}
