/*
 * Runs LoginHelperCore.standardAuth and PortalApi calls against the portal stub, which is started
 * before every test. One test checks that a wrong password fails with AUTHENTICATION_ERROR and
 * that the right one returns the user with three vehicles. The other test signs in, books service
 * job 5001 and reads it back as booked.
 */
package com.veldevan.aftermarket.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.BookServiceJob;
import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.ServiceJob;
import com.veldevan.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The legacy client (LoginHelperCore, PortalApi over RestClient) against the portal stub. */
@RunWith(RobolectricTestRunner.class)
public class LegacyPortalClientTest {
    /**
     * The callbacks write into this single slot, and each call overwrites it. The asserts read it
     * straight after each call without running any looper, so they rely on the callback having run
     * before the call returns.
     */
    private final ServiceResponse[] got = new ServiceResponse[1];

    @Before
    public void startPortal() throws Exception {
        StubServers.portal();
    }

    @Test
    public void signInTakesTheRightPasswordOnly() {
        LoginHelperCore.standardAuth("driver", "wrong", RuntimeEnvironment.getApplication(), r -> got[0] = r);
        assertEquals(ServiceError.AUTHENTICATION_ERROR, got[0].error);

        LoginHelperCore.standardAuth("driver", "drive2026", RuntimeEnvironment.getApplication(), r -> got[0] = r);
        assertTrue(got[0].isSuccess());
        InsuredPerson person = (InsuredPerson) got[0].result;
        assertEquals("driver", person.getUserName());
        assertEquals(3, person.getInsuredVehicles().size());
    }

    @Test
    public void aBookedServiceJobReadsBackAsBooked() {
        // The sign-in answer is overwritten by the booking's answer without being checked.
        LoginHelperCore.standardAuth("driver", "drive2026", RuntimeEnvironment.getApplication(), r -> got[0] = r);
        BookServiceJob booking = new BookServiceJob();
        booking.Id = 5001;
        booking.WorkshopId = 603;
        booking.BookedDate = "2027-01-12T09:00:00Z";
        booking.Notes = "morning please";
        new PortalApi().Book(booking, r -> got[0] = r);
        assertTrue(got[0].isSuccess());

        // NO_CACHE is requested so the read reflects the booking just made, not an earlier answer.
        new PortalApi().getServiceJob(5001, ResponseMode.NO_CACHE, r -> got[0] = r);
        ServiceJob job = (ServiceJob) got[0].result;
        assertEquals(ServiceJob.Status.Booked, job.getStatus());
        assertEquals("Villeurbanne Mecanique", job.getWorkshop().getName());
        assertFalse(job.getItems().isEmpty());
    }
}
