package com.veldevan.portalapiclient.models;

import org.joda.time.DateTime;

/**
 * The same JSON as the legacy client's QuoteDetails, read through getters.
 */
public class QuoteDetails extends com.veldevan.aftermarket.models.QuoteDetails {

    public ServiceJob getServiceJob() {
        return ServiceJob;
    }

    public DateTime getMinimumBookingDate() {
        return MinimumBookingDate;
    }

    /**
     * Day offsets from the minimum booking date on which the workshop has room.
     */
    public int[] getAvailableDatesSinceMinimum() {
        return AvailableDatesSinceMinimum;
    }
}
