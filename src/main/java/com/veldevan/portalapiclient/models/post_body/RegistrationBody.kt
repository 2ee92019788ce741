/*
 * All fields are nullable except termsAndConditions. That one defaults to false and, being
 * non-null, is always written.
 */
package com.veldevan.portalapiclient.models.post_body

import com.google.gson.annotations.SerializedName

/**
 * The sign-up form of the trial registration; TrialStatus sends the same fields back.
 */
class RegistrationBody {
    @SerializedName("UserName")
    var username: String? = null
    @SerializedName("Password")
    var password: String? = null
    @SerializedName("Email")
    var email: String? = null
    @SerializedName("FirstName")
    var firstName: String? = null
    @SerializedName("Surname")
    var surname: String? = null
    @SerializedName("Phone")
    var phone: String? = null
    @SerializedName("IdNumber")
    var idNumber: String? = null
    @SerializedName("County")
    var county: String? = null
    @SerializedName("Broker")
    var broker: String? = null
    @SerializedName("DeviceId")
    var deviceId: String? = null
    /**
     * A plain Boolean holding false unless a caller sets it, so the body always carries an
     * explicit value.
     */
    @SerializedName("TermsAndConditions")
    var termsAndConditions: Boolean = false
}
