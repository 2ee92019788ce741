/*
 * Holds one insured vehicle as Gson reads it into private fields, with getters and, for some
 * fields, setters. The date setters take text and parse it, so a vehicle can be rebuilt from
 * strings. getFullFriendlyName falls back to friendlyName, isSmartDriveVehicle tests unitType, and
 * userHasAllPermissionsGranted tests the permission bits. Being Serializable, it can be written as
 * a Java object, which needs the types of its non-null fields to be Serializable too.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;

public class InsuredVehicle implements Serializable {

    /**
     * Kept at 1; an incompatible field change without a new value makes older serialized copies
     * fail to read.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The permission bits a vehicle's owner holds; a shared vehicle holds fewer.
     */
    public static final int ALL_PERMISSIONS = 0xFF;

    @SerializedName("PolicyVehicleUnitId")
    private int policyVehicleUnitId;
    @SerializedName("FriendlyName")
    private String friendlyName;
    @SerializedName("FullFriendlyName")
    private String fullFriendlyName;
    @SerializedName("UnitType")
    private String unitType;
    @SerializedName("UnitSerialNumber")
    private String unitSerialNumber;
    @SerializedName("PolicyNumber")
    private String policyNumber;
    @SerializedName("PolicyId")
    private int policyId;
    @SerializedName("PolicyStartDate")
    private DateTime policyStartDate;
    @SerializedName("PolicyTerminationDate")
    private DateTime policyTerminationDate;
    @SerializedName("UnitActivationDate")
    private DateTime unitActivationDate;
    /**
     * A bit set tested against ALL_PERMISSIONS; only its low eight bits count for
     * userHasAllPermissionsGranted.
     */
    @SerializedName("Permissions")
    private int permissions;
    @SerializedName("PolicyCustomer")
    private PolicyCustomer policyCustomer;
    @SerializedName("Vehicle")
    private Vehicle vehicle;

    public int getPolicyVehicleUnitId() {
        return policyVehicleUnitId;
    }

    public void setPolicyVehicleUnitId(int policyVehicleUnitId) {
        this.policyVehicleUnitId = policyVehicleUnitId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /**
     * Falls back to the short name when the server sent no full one.
     */
    public String getFullFriendlyName() {
        return fullFriendlyName != null ? fullFriendlyName : friendlyName;
    }

    public void setFullFriendlyName(String fullFriendlyName) {
        this.fullFriendlyName = fullFriendlyName;
    }

    public String getUnitType() {
        return unitType;
    }

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    public String getUnitSerialNumber() {
        return unitSerialNumber;
    }

    public void setUnitSerialNumber(String unitSerialNumber) {
        this.unitSerialNumber = unitSerialNumber;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public int getPolicyId() {
        return policyId;
    }

    public DateTime getPolicyStartDate() {
        return policyStartDate;
    }

    /**
     * Takes the ISO text a DateTime's toString() gives; null stays null.
     */
    public void setPolicyStartDate(String policyStartDate) {
        // Text not in ISO form makes DateTime.parse throw IllegalArgumentException, leaving the
        // old date in place.
        this.policyStartDate = policyStartDate == null ? null : DateTime.parse(policyStartDate);
    }

    public DateTime getPolicyTerminationDate() {
        return policyTerminationDate;
    }

    public void setPolicyTerminationDate(String policyTerminationDate) {
        // Same parsing and null rule as setPolicyStartDate.
        this.policyTerminationDate = policyTerminationDate == null ? null : DateTime.parse(policyTerminationDate);
    }

    public DateTime getUnitActivationDate() {
        return unitActivationDate;
    }

    public void setUnitActivationDate(String unitActivationDate) {
        // Same parsing and null rule as setPolicyStartDate.
        this.unitActivationDate = unitActivationDate == null ? null : DateTime.parse(unitActivationDate);
    }

    public int getPermissions() {
        return permissions;
    }

    public void setPermissions(int permissions) {
        this.permissions = permissions;
    }

    public PolicyCustomer getPolicyCustomer() {
        return policyCustomer;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    /**
     * Phone-only units ("Soft", "Virtual") record trips with the SmartDrive framework.
     */
    public boolean isSmartDriveVehicle() {
        // Calls equals on the constants, so a null unitType gives false instead of throwing; the
        // match is case-sensitive.
        return "Soft".equals(unitType) || "Virtual".equals(unitType);
    }

    public boolean userHasAllPermissionsGranted() {
        // Masks to the low eight bits and needs every one set: 0xFF and 0x1FF pass, 0x7F fails
        // because bit 7 is clear; bits above 0xFF are ignored.
        return (permissions & ALL_PERMISSIONS) == ALL_PERMISSIONS;
    }
}
