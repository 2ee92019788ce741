/*
 * Reports a token's completion: when it was reported, plus flags for earlier completion, current
 * completion and token availability.
 */
package com.veldevan.portalapiclient.models.europ_assistance

data class CompleteAssistanceResult(
    var token: String,
    var completionReportedOn: String,
    var wasAlredyCompleted: Boolean,
    var isNowCompleted: Boolean,
    var tokenAvailable: Boolean
)
