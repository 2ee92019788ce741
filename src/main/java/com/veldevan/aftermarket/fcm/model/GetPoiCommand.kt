/*
 * Parameterless command whose id is the GET_POI name constant.
 */
package com.veldevan.aftermarket.fcm.model

class GetPoiCommand : Command(CMD_GET_POI) {
}
