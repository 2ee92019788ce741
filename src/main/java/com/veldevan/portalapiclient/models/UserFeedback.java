/*
 * Feedback from a user, written out as JSON with a user name, category, subject and message. Its
 * only constructor takes all four values, so a caller sets every field at once.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class UserFeedback {

    @SerializedName("UserName")
    public String userName;
    @SerializedName("Category")
    public String category;
    @SerializedName("Subject")
    public String subject;
    @SerializedName("Message")
    public String message;

    public UserFeedback(String userName, String category, String subject, String message) {
        this.userName = userName;
        this.category = category;
        this.subject = subject;
        this.message = message;
    }
}
