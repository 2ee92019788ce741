/*
 * Defines the stages of an RD request, each tied to the Android string resource for its
 * description, and sorts status names stored as plain strings. The companion functions compare
 * their input with each constant's toString(), which is the constant's name because this enum does
 * not override it. Stored values must therefore be exact, case-sensitive names.
 */
package com.veldevan.aftermarket.app.diagnostics

import com.veldevan.aftermarket.R

/**
 * description holds a string resource id, not text; RDStarted uses the same resource as
 * UnitInRDMode.
 */
enum class RDStatus(val description: Int) {
    Sent(R.string.rd_status_sending_description),
    AcceptedInRR(R.string.rd_status_accepted_in_rr_description),
    RejectedInRR(R.string.rd_status_rejected_in_rr_description),
    AcceptedInBackend(R.string.rd_status_accepted_in_backend_description),
    RejectedInBackend(R.string.rd_status_rejected_in_backend_description),
    SettingUnitInRDMode(R.string.rd_status_setting_unit_in_rd_mode_description),
    UnitInRDMode(R.string.rd_status_unit_in_rd_mode_description),
    UnitFailure(R.string.rd_status_unit_failure_description),
    CompletedSuccess(R.string.rd_status_competed_success_description),
    CompletedFailure(R.string.rd_status_competed_failure_description),
    RDCanceledByUser(R.string.rd_status_canceled_by_user_description),
    UnitConnectionToRRFailure(R.string.rd_status_unit_connect_failure_description),
    UnitConnectedToRR(R.string.rd_unit_connected_to_rr),
    RDStarted(R.string.rd_status_unit_in_rd_mode_description),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive. For example, "Sent" gives Sent, while "sent" or an
         * unlisted name gives null, so callers must handle null.
         */
        fun statusFromString(string: String): RDStatus? {
            return when (string) {
                Sent.toString() -> Sent
                AcceptedInRR.toString() -> AcceptedInRR
                RejectedInRR.toString() -> RejectedInRR
                AcceptedInBackend.toString() -> AcceptedInBackend
                RejectedInBackend.toString() -> RejectedInBackend
                SettingUnitInRDMode.toString() -> SettingUnitInRDMode
                UnitInRDMode.toString() -> UnitInRDMode
                UnitFailure.toString() -> UnitFailure
                CompletedSuccess.toString() -> CompletedSuccess
                CompletedFailure.toString() -> CompletedFailure
                RDCanceledByUser.toString() -> RDCanceledByUser
                UnitConnectionToRRFailure.toString() -> UnitConnectionToRRFailure
                UnitConnectedToRR.toString() -> UnitConnectedToRR

                else -> null
            }
        }

        /**
         * With ignoreCase set to false this is plain equality, and a null string never matches the
         * non-null status passed in.
         */
        private fun isStringIsEqualToStatus(string: String?, status: RDStatus?): Boolean {
            return string.equals(status.toString(), ignoreCase = false)
        }

        /**
         * End states are the six states that isFailureState accepts plus CompletedSuccess. Null or
         * an in-progress name such as Sent returns false.
         */
        fun isEndState(state: String?): Boolean {
            return state == RDStatus.CompletedSuccess.toString() ||
                    state == RDStatus.CompletedFailure.toString() ||
                    state == RDStatus.RejectedInBackend.toString() ||
                    state == RDStatus.RejectedInRR.toString() ||
                    state == RDStatus.RDCanceledByUser.toString() ||
                    state == RDStatus.UnitFailure.toString() ||
                    state == RDStatus.UnitConnectionToRRFailure.toString()
        }

        /**
         * Every failure state here is also an end state, and a user cancellation counts as a
         * failure.
         */
        fun isFailureState(state: String?): Boolean {
            return state == RDStatus.CompletedFailure.toString() ||
                    state == RDStatus.RejectedInBackend.toString() ||
                    state == RDStatus.RejectedInRR.toString() ||
                    state == RDStatus.UnitFailure.toString() ||
                    state == RDStatus.RDCanceledByUser.toString() ||
                    state == RDStatus.UnitConnectionToRRFailure.toString()
        }

        /**
         * Only the exact name CompletedSuccess returns true; null returns false.
         */
        fun isSuccessState(state: String?): Boolean {
            return isStringIsEqualToStatus(state, CompletedSuccess)
        }

    }
}
