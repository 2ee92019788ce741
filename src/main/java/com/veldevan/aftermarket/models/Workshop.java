/*
 * Holds a serializable workshop's id, name, short and full address, and phone number.
 */
package com.veldevan.aftermarket.models;

import java.io.Serializable;

public class Workshop implements Serializable {
    private static final long serialVersionUID = 1L;
    public int Id;
    public String Name;
    public String Address;
    public String FullAddress;
    public String Phone;
}
