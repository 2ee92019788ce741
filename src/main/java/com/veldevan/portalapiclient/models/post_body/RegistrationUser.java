package com.veldevan.portalapiclient.models.post_body;

/**
 * The legacy client's RegistrationUser: DeviceId, TermsAndConditionsAcceptedOn, SpamAcceptedOn.
 */
public class RegistrationUser extends com.veldevan.aftermarket.models.RegistrationUser {

}
