/*
 * Carries a device id and two acceptance values held as strings.
 */
package com.veldevan.aftermarket.models;

public class RegistrationUser {
    public String DeviceId;
    public String TermsAndConditionsAcceptedOn;
    public String SpamAcceptedOn;
}
