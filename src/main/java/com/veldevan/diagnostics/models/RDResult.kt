package com.veldevan.diagnostics.models

import com.google.gson.annotations.SerializedName

/**
 * Outcome of a finished remote diagnostics request; either text may be null.
 */
class RDResult {
    @SerializedName("TechnicalDescription")
    var technicalDescription: String? = null
    @SerializedName("UserFriendlyDescription")
    var userFriendlyDescription: String? = null
}
