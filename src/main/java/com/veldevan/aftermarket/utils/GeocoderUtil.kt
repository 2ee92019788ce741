/*
 * Turns a place name or a latitude/longitude pair into the first matching Android Address, running
 * each lookup in an async coroutine on GlobalScope. Callers must await the Deferred, which holds
 * null when nothing is found or the lookup fails.
 */
package com.veldevan.aftermarket.utils

import android.content.Context
import android.location.Address
import android.location.Geocoder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object GeocoderUtil {

    fun getAddressFromName(name: String, context: Context): Deferred<Address?> {
        return GlobalScope.async {
            // An empty or whitespace-only name returns null without creating a Geocoder.
            if (name.isNullOrEmpty() || name.isBlank()) {
                return@async null
            }
            var addressList = listOf<Address>()
            try {
                val geocoder = Geocoder(context)
                addressList = geocoder.getFromLocationName(name, 1) ?: listOf()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            if (addressList.isNotEmpty()) {
                return@async addressList[0]
            } else {
                return@async null
            }
        }
    }

    fun getAddressFromLocation(latitude: Double, longitude: Double, context: Context): Deferred<Address?> {
        return GlobalScope.async {
            var addressList = listOf<Address>()
            try {
                val geocoder = Geocoder(context)
                addressList = geocoder.getFromLocation(latitude, longitude, 1) ?: listOf()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            // Only one result is requested, so the first element is the whole answer.
            if (addressList.isNotEmpty()) {
                return@async addressList[0]
            } else {
                return@async null
            }
        }
    }
}
