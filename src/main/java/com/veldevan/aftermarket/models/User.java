/*
 * Holds serializable account details: device id, user name, password, two acceptance strings and a
 * contact. The two-argument constructor sets only name and password.
 */
package com.veldevan.aftermarket.models;

import java.io.Serializable;

public class User implements Serializable {

    private static final long serialVersionUID = 1L;

    public String DeviceId;
    public String UserName;
    public String Password;
    public String TermsAndConditionsAcceptance;
    public String SpamAcceptance;
    public Contact ContactPerson;

    public User() {
    }

    public User(String userName, String password) {
        UserName = userName;
        Password = password;

    }
}
