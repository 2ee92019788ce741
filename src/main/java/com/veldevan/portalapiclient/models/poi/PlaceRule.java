/*
 * Models a place rule exchanged as JSON through Gson annotations. A nested enum pairs each rule
 * kind's numeric code with its wire name. Two static lookups translate between code and name by
 * scanning the enum.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

public class PlaceRule {

    public enum Type {

        PLACE_ENTRY(1, "PlaceEntry"),
        PLACE_EXIT(2, "PlaceExit"),
        DO_NOT_ENTER_PLACE(3, "DoNotEnterPlace"),
        DO_NOT_EXIT_PLACE(4, "DoNotExitPlace"),
        MUST_LEAVE_BY_TIME_RANGE(5, "MustLeaveByTimeRange"),
        ARRIVE_IN_GIVEN_TIME(6, "ArriveInGivenTime");

        private int code;
        private String name;

        Type(int code, String name) {

            this.code = code;
            this.name = name;
        }

        public int getCode() {

            return code;
        }

        public String getName() {

            return name;
        }
    }

    /**
     * Boxed, so a missing Id stays null, while the primitive fields below default to 0 or false.
     */
    @SerializedName(value = "Id")
    public Long id;
    @SerializedName(value = "PolicyVehicleUnitId")
    public long policyVehicleUnitId;
    /**
     * Kept as the wire name; getTypeIdByName turns it into the numeric code.
     */
    @SerializedName(value = "RuleType")
    public String ruleType;
    @SerializedName(value = "Params")
    public RuleParams params;
    @SerializedName(value = "IsEmailRequired")
    public boolean isEmailRequired;
    @SerializedName(value = "IsPushRequired")
    public boolean isPushRequired;
    @SerializedName(value = "IsEnabled")
    public boolean isEnabled;

    /**
     * Returns the first type whose code matches; an unknown id such as 7 gives "Not defined".
     */
    public static String getTypeNameById(int id) {

        for (Type t : Type.values()) {

            if (t.getCode() == id) {

                return t.getName();
            }
        }

        return "Not defined";
    }

    /**
     * Uses exact, case-sensitive equals, so "placeentry" or null gives -1.
     */
    public static int getTypeIdByName(String name) {

        for (Type t : Type.values()) {

            if (t.getName().equals(name)) {

                return t.getCode();
            }
        }

        return -1;
    }
}
