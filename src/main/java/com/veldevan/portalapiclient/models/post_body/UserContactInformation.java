/*
 * Contact details of a user, used as a request body.
 */
package com.veldevan.portalapiclient.models.post_body;

public class UserContactInformation {

    public String Name;
    public String Surname;
    public String Phone;
    public String Address;
    public String Email;
}
