package com.veldevan.aftermarket.app.diagnostics.progress

import com.veldevan.aftermarket.app.diagnostics.RDManager
import com.veldevan.diagnostics.models.RDResult
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.models.InsuredVehicle

// The progress screen reads and writes RDManager's values as properties; RDManager keeps them private behind
// its get/set functions (which also restore them from the preferences).
internal var RDManager.rdCurrentStatus: String?
    get() = getRDCurrentStatus()
    set(value) = setRDCurrentStatus(value!!)
internal var RDManager.rdWorkshop: RDWorkshop?
    get() = getRDWorkshop()
    set(value) = setRDWorkshop(value)
internal var RDManager.rdResult: RDResult?
    get() = getRDResult()
    set(value) = setRDResult(value!!)
internal val RDManager.rdRequestId: String? get() = getRDRequestId()
internal val RDManager.insuredVehicle: InsuredVehicle? get() = getInsuredVehicle()
