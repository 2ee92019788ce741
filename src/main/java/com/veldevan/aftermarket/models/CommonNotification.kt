/*
 * Mutable value holder for one notification; all eight fields are required and none has a default.
 */
package com.veldevan.aftermarket.models

data class CommonNotification (
    var title: String,
    var description: String,
    var serverId: Long,
    var type: String,
    var subtype: String,
    var datetime: String,
    var raw: String,
    var shouldBeShown: Boolean
)
