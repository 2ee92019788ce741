package com.veldevan.mhub.connection;

import com.veldevan.mhub.models.Trip;

public interface TransmissionManagerListener {

    void onTripTransmissionStarted(Trip trip);

    /**
     * @param error null when the trip was sent
     */
    void onTripTransmissionFinished(Trip trip, ServiceError error);
}
