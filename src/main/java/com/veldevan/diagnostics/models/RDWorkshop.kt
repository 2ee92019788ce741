/*
 * Holds a workshop's id, description and address as nullable strings, filled from JSON keys
 * through Gson annotations and passed between Android components as a Parcel, which the CREATOR
 * companion turns back into an instance.
 */
package com.veldevan.diagnostics.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

class RDWorkshop() : Parcelable {
    @SerializedName("Id")
    var id: String? = null
    @SerializedName("Description")
    var description: String? = null
    @SerializedName("Address")
    var address: String? = null

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side would put values
     * into the wrong fields.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        description = parcel.readString()
        address = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
        parcel.writeString(address)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RDWorkshop> {
        override fun createFromParcel(parcel: Parcel): RDWorkshop {
            return RDWorkshop(parcel)
        }

        override fun newArray(size: Int): Array<RDWorkshop?> {
            return arrayOfNulls(size)
        }
    }


}
