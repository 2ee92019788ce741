/*
 * Request body for a password reset: the reset code, the new password and the same password again
 * for confirmation.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;

public class PasswordResetWithCode {

    @SerializedName("ResetCode")
    public String ResetCode;
    @SerializedName("NewPassword")
    public String NewPassword;
    @SerializedName("ConfirmPassword")
    public String ConfirmPassword;
}
