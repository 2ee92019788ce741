/*
 * Keeps the state of one remote diagnostics request (vehicle, workshop, request id, status and
 * result) in memory fields backed by default shared preferences, so it survives process restarts.
 * Each setter writes both the field and its preference. Each getter returns the field when it is
 * set and otherwise rebuilds it from preferences. clearData wipes both layers together. The first
 * access to the object runs init, which may start an asynchronous fetch of full workshop details.
 */
package com.veldevan.aftermarket.app.diagnostics

import android.preference.PreferenceManager
import android.util.Log

import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.diagnostics.RDRestClient
import com.veldevan.diagnostics.models.RDResult
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredVehicle

/**
 * A singleton that keeps track of the current request
 */
object RDManager {

    /**
     * Preference keys; clearData removes exactly these six, so any new persisted value needs its
     * key added there too.
     */
    private const val INSURED_VEHICLE_PVU = "com.veldevan.INSURED_VEHICLE_PVU"
    private const val RD_WORKSHOP_ID = "com.veldevan.RD_WORKSHOP_ID"
    private const val RD_REQUEST_ID = "com.veldevan.RD_REQUEST_ID"
    private const val RD_CURRENT_STATUS = "com.veldevan.RD_CURRENT_STATUS"
    private const val RD_TECHNICAL_RESULT = "com.veldevan.RD_TECHNICAL_RESULT"
    private const val RD_DETAILS_RESULT = "com.veldevan.RD_DETAILS_RESULT"

    /**
     * In-memory caches where null means not loaded yet rather than absent, so the getters fall
     * back to preferences whenever a field is null.
     */
    private var rdInsuredVehicle: InsuredVehicle? = null
    private var rdWorkshop: RDWorkshop? = null
    private var rdRequestId: String? = null
    private var rdRequestStatus: String? = null
    private var rdResult: RDResult? = null

    /**
     * Not persisted and only reset by clearData, so it is lost when the process dies.
     */
    var isCancellationInProgress = false

    /**
     * Runs on the first access to RDManager, so RDRestClient must already be initialised by then,
     * as RDMainFragment does before loading its children.
     */
    init {
        Log.d("RDManager", "creating RDManager ($this)")
        initWorkshop()
    }

    fun clearData() {
        val app = MyApplication.getInstance()
        PreferenceManager.getDefaultSharedPreferences(app.applicationContext)
                .edit()
                .remove(INSURED_VEHICLE_PVU)
                .remove(RD_WORKSHOP_ID)
                .remove(RD_REQUEST_ID)
                .remove(RD_CURRENT_STATUS)
                .remove(RD_TECHNICAL_RESULT)
                .remove(RD_DETAILS_RESULT)
                .apply()
        rdWorkshop = null
        rdInsuredVehicle = null
        rdRequestStatus = null
        rdRequestId = null
        rdResult = null
        isCancellationInProgress = false
    }

    /**
     * Only the vehicle's policyVehicleUnitId is persisted, and a null vehicle stores 0, which
     * getInsuredVehicle treats as no vehicle.
     */
    fun setInsuredVehicle(insuredVehicle: InsuredVehicle?) {
        rdInsuredVehicle = insuredVehicle
        MyApplication.getInstance().setIntPreference(INSURED_VEHICLE_PVU, rdInsuredVehicle?.policyVehicleUnitId ?: 0)
    }

    fun getInsuredVehicle(): InsuredVehicle? {
        if (rdInsuredVehicle != null) {
            return rdInsuredVehicle
        }
        // When the field is empty, the stored id is matched against the portal client's vehicle
        // list, so a stored 42 returns the first vehicle with unit id 42, or null if none matches.
        // The match is not written back to the field, so each call repeats the search.
        val pvu = MyApplication.getInstance().getIntPreference(INSURED_VEHICLE_PVU, 0)
        if (pvu != 0) {
            val portalApi = PortalApiClient.getInstance()
            val list = portalApi.insuredVehiclesList.filter { vehicle -> vehicle.policyVehicleUnitId == pvu }
            if (list.isNotEmpty()) {
                return list[0]
            }
        }
        return null
    }

    /**
     * Only the workshop id is persisted; the other workshop fields live only in memory.
     */
    fun setRDWorkshop(workshop: RDWorkshop?) {
        rdWorkshop = workshop
        MyApplication.getInstance().setStringPreference(RD_WORKSHOP_ID, workshop?.id)
    }

    fun getRDWorkshop(): RDWorkshop? {
        if (rdWorkshop != null) {
            return rdWorkshop
        }
        // Rebuilds a workshop holding only the stored id, so its description stays null, which is
        // the case initWorkshop detects. This object is not cached, so each call creates a new
        // one.
        val workshop = RDWorkshop()
        workshop.id = MyApplication.getInstance().getStringPreference(RD_WORKSHOP_ID)
        if (workshop.id != null) {
            return workshop
        }
        return null
    }

    fun setRDRequestId(requestId: String?) {
        rdRequestId = requestId
        MyApplication.getInstance().setStringPreference(RD_REQUEST_ID, rdRequestId)
    }

    fun getRDRequestId(): String? {
        // While no id is stored, every call reads preferences again; once an id is found it is
        // cached in the field.
        if (rdRequestId == null) {
            rdRequestId = MyApplication.getInstance().getStringPreference(RD_REQUEST_ID)
        }
        return rdRequestId
    }

    fun setRDCurrentStatus(status: String) {
        rdRequestStatus = status
        MyApplication.getInstance().setStringPreference(RD_CURRENT_STATUS, rdRequestStatus)
    }

    fun getRDCurrentStatus(): String? {
        if (rdRequestStatus == null) {
            rdRequestStatus = MyApplication.getInstance().getStringPreference(RD_CURRENT_STATUS)
        }
        return rdRequestStatus
    }

    /**
     * Persists the two descriptions under separate keys; any other RDResult fields are kept only
     * in memory.
     */
    fun setRDResult(result: RDResult) {
        rdResult = result
        MyApplication.getInstance().setStringPreference(RD_TECHNICAL_RESULT, result.technicalDescription)
        MyApplication.getInstance().setStringPreference(RD_DETAILS_RESULT, result.userFriendlyDescription)
    }

    fun getRDResult(): RDResult? {
        if (rdResult == null) {
            val technicalResult = MyApplication.getInstance().getStringPreference(RD_TECHNICAL_RESULT)
            val detailsResult = MyApplication.getInstance().getStringPreference(RD_DETAILS_RESULT)
            // A result is rebuilt when at least one description was stored, so a stored technical
            // description alone gives a result whose user-friendly description is null.
            if (technicalResult != null || detailsResult != null) {
                val result = RDResult()
                result.technicalDescription = technicalResult
                result.userFriendlyDescription = detailsResult
                rdResult = result
            }
        }
        return rdResult
    }

    /**
     * Loads the full workshop details when only the stored id is known.
     */
    private fun initWorkshop() {
        val workshop = getRDWorkshop()
        // Fetches details only for an id-only workshop with no description, which is what
        // getRDWorkshop yields after a restart.
        if (workshop?.id != null && workshop.description == null) {
            RDRestClient.getInstance().getRDWorkshop(workshop.id, object : ServiceCallback<ServiceResponse<RDWorkshop>> {
                override fun onResult(response: ServiceResponse<RDWorkshop>) {
                    // On success the full workshop replaces the cached one through setRDWorkshop,
                    // rewriting the same id; a failed response leaves the id-only workshop in
                    // place.
                    if (response.isSuccessful && response.result != null) {
                        setRDWorkshop(response.result!!)
                    }
                }
            })
        }
    }
}
