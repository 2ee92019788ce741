/*
 * Tests PortalApiClient against the portal stub, with each call's answer arriving later on the
 * main thread. Before every test the stub is started and the client is initialised with the stub's
 * base URL. The await helper sleeps and drains the main looper until a callback fills its one-slot
 * array, and signIn wraps standardAuth with that helper. One test checks the wrong-password and
 * right-password outcomes and the logged-in state. The other creates a polygon place and finds it
 * among the user's places.
 */
package com.veldevan.portalapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.veldevan.portalapiclient.models.InsuredPerson;
import com.veldevan.portalapiclient.models.poi.Geometry;
import com.veldevan.portalapiclient.models.poi.UserPlace;
import com.veldevan.stubs.StubServers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PortalApiClient (over RestClientCore) against the portal stub, configured as MyApplication configures it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PortalApiClientTest {

    @Before
    public void startPortal() throws Exception {
        // This runs before every test, so the stub and the client are set up again each time.
        StubServers.portal();
        PortalApiClient.init(RuntimeEnvironment.getApplication(), new PortalClientConfiguration.Builder()
                .baseUrl("https://portal.example/").appId("aftermarket").versionName("1.0.0").build());
    }

    /** Runs the main looper until the callback has the answer (the client answers on the main thread). */
    private static <T> ServiceResponse<T> await(ServiceResponse<T>[] got) throws InterruptedException {
        // The loop runs at most 400 rounds of 25 ms, about ten seconds. The sleep gives the answer
        // time to arrive, and idle then runs the callback posted to the main thread.
        for (int i = 0; i < 400 && got[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from the portal stub", got[0]);
        return got[0];
    }

    /**
     * The suppression covers the raw array created for the generic response type.
     */
    @SuppressWarnings("unchecked")
    private static ServiceResponse<InsuredPerson> signIn(String password) throws InterruptedException {
        ServiceResponse<InsuredPerson>[] got = new ServiceResponse[1];
        PortalApiClient.getInstance().standardAuth("driver", password, r -> got[0] = r);
        return await(got);
    }

    @Test
    public void signInTakesTheRightPasswordOnly() throws Exception {
        ServiceResponse<InsuredPerson> wrong = signIn("wrong");
        assertFalse(wrong.isSuccessful());
        // The error message is the assertion message, so a failure shows what the stub replied.
        assertEquals(wrong.getErrorMessage(), ServiceError.AUTHENTICATION_ERROR, wrong.getErrorCode());

        ServiceResponse<InsuredPerson> right = signIn("drive2026");
        assertTrue(right.getErrorMessage(), right.isSuccessful());
        assertEquals(3, right.getResult().getInsuredVehicles().size());
        assertTrue(PortalApiClient.getInstance().isUserLoggedIn());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCreatedPlaceIsAmongTheUsersPlaces() throws Exception {
        signIn("drive2026");
        UserPlace place = new UserPlace();
        place.name = "Grandma";
        place.geometry = new Geometry();
        place.geometry.type = "Polygon";
        // The polygon is one ring of four [a, b] pairs, and the last pair equals the first, which
        // closes the ring.
        place.geometry.coordinates = Collections.singletonList(Arrays.asList(
                Arrays.asList(45.750, 4.850), Arrays.asList(45.751, 4.851), Arrays.asList(45.750, 4.852), Arrays.asList(45.750, 4.850)));
        ServiceResponse<Object>[] created = new ServiceResponse[1];
        PortalApiClient.getInstance().createUserPlace(place, r -> created[0] = r);
        assertTrue(await(created).getErrorMessage(), created[0].isSuccessful());

        ServiceResponse<Object>[] places = new ServiceResponse[1];
        PortalApiClient.getInstance().getUserPlaces(r -> places[0] = r);
        boolean found = false;
        // With |=, found stays true once any stored place matches.
        for (UserPlace stored : (List<UserPlace>) await(places).getResult())
            found |= "Grandma".equals(stored.name) && stored.id != null && stored.geometry.coordinates.get(0).size() == 4;
        assertTrue(found);
    }
}
