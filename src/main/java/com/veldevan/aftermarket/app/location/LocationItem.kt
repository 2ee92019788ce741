/*
 * Holds one named car, shared car or asset with an optional address, the time that address was
 * updated and a position, made Parcelable so it can travel in Android bundles and intents.
 */
package com.veldevan.aftermarket.app.location

import android.os.Parcel
import android.os.Parcelable

data class LocationItem(
    val id: String,
    val itemName: String,
    val type: Type,
    val address: String?,
    val timeAddressUpdated: String,
    var position: DoubleArray
) : Parcelable {

    enum class Type {
        MY_CAR,
        SHARED_CAR,
        ASSET,
    }

    /**
     * Reads fields in the same order writeToParcel writes them; address is the only field allowed
     * to be null, and any other null fails its !! check.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        Type.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString()!!,
        parcel.createDoubleArray()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(itemName)
        // The type is stored by name, so valueOf on read maps it back to the same constant.
        parcel.writeString(type.name)
        parcel.writeString(address)
        parcel.writeString(timeAddressUpdated)
        parcel.writeDoubleArray(position)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LocationItem> {
        override fun createFromParcel(parcel: Parcel): LocationItem {
            return LocationItem(parcel)
        }

        override fun newArray(size: Int): Array<LocationItem?> {
            return arrayOfNulls(size)
        }
    }
}
