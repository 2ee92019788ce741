/*
 * Request body for signing up with an invitation: a user name, a secret, and the times the terms
 * and the mailing consent were accepted, kept as preformatted strings.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;

public class RegisterWithInvitationBody {

    @SerializedName("UserName")
    public String UserName;
    @SerializedName("Secret")
    public String Secret;
    @SerializedName("TermsAndConditionsAcceptedOn")
    public String TermsAndConditionsAcceptedOn;
    @SerializedName("SpamAcceptedOn")
    public String SpamAcceptedOn;
}
