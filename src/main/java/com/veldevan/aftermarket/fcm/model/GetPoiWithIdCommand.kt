/*
 * Command carrying a numeric POI id alongside the GET_POI_WITH_ID name.
 */
package com.veldevan.aftermarket.fcm.model

class GetPoiWithIdCommand(val poiId: Long) : Command(CMD_GET_POI_WITH_ID) {
    companion object {
        const val FIELD_POI_ID = "poi_Id"
    }
}
