/*
 * Sealed base for push commands; each subclass passes its command-name constant as id.
 */
package com.veldevan.aftermarket.fcm.model

sealed class Command(
    val id: String
) {

    companion object {
        const val FIELD_ID = "id"

        const val CMD_GET_POI = "GET_POI"
        const val CMD_GET_POI_WITH_ID = "GET_POI_WITH_ID"
    }

}
