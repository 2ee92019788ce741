package com.veldevan.diagnostics.models

import com.google.gson.annotations.SerializedName

/**
 * Current state of a request: lastStatus is an RDStatus name such as "Sent" or "CompletedSuccess"; result
 * comes once the diagnostics finished.
 */
class RDRequestStatus {
    @SerializedName("LastStatus")
    var lastStatus: String? = null
    @SerializedName("Result")
    var result: RDResult? = null
    @SerializedName("ActiveWarnings")
    var activeWarnings: List<RDUserWarning>? = null
}
