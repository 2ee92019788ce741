package com.veldevan.diagnostics.models

import com.google.gson.annotations.SerializedName

/**
 * A warning the workshop shows the driver while the request runs.
 */
class RDUserWarning {
    @SerializedName("Text")
    var text: String? = null
}
