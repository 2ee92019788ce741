package com.veldevan.portalapiclient.models.post_body;

/**
 * The user's vehicle record, the same JSON as the legacy client's PolicyVehicleUnitUser.
 */
public class VehicleDetails extends com.veldevan.aftermarket.models.PolicyVehicleUnitUser {

}
