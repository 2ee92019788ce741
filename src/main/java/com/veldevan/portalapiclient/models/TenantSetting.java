/*
 * One setting, held as a name and a value, both strings.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class TenantSetting {

    @SerializedName("Name")
    public String name;
    @SerializedName("Value")
    public String value;
}
