/*
 * Tests remote diagnostics and fault codes with Robolectric against stub servers, in two ways. Two
 * tests drive the whole app through Shell and override the class's plain Application with
 * MyApplication. The other two skip the app and its screens, start the RD stub, set up
 * RDRestClient, and call it directly. Client calls answer through callbacks, so await() pumps the
 * main looper until the answer arrives. The app's singletons last for the whole JVM, so the Shell
 * tests depend on each other's sign-in state.
 */
package com.veldevan.aftermarket.app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.diagnostics.RDClientConfiguration;
import com.veldevan.diagnostics.RDRestClient;
import com.veldevan.diagnostics.models.RDRequestStatus;
import com.veldevan.diagnostics.models.RDWorkshop;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.stubs.StubServers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Diagnostics. Job 45 (remote diagnostics): the screen lists the RD stub's workshops; requests on the RD stub: one
 * followed, status by status, to its result; one cancelled; on the screen, ended ones shown again. Job 44: the
 * vehicle's active fault codes from the portal stub, listed, and one's details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteDiagnosticsTest {

    /**
     * Runs once, before any test in the class, so the stubs see the short step whichever test
     * starts them first; this keeps the 15-second waits and the polling loop below within reach of
     * an end state.
     */
    @BeforeClass
    public static void quickSteps() {
        System.setProperty("rd.stub.stepSeconds", "0.4");
    }

    /**
     * MyApplication replaces the class-level plain Application, so the Shell starts the real app
     * with its side menu.
     */
    @Test
    @Config(application = MyApplication.class)
    public void screensFromTheSideMenuListTheWorkshopsAndTheFaultCodes() throws Exception {
        // the app's singletons outlive a test in this JVM: the class's other run of the app ends signed out
        Shell shell = new Shell();
        // start() keeps whatever sign-in state the JVM's singletons hold, and signIn depends on
        // the other app test having logged out at its end.
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        // A menu command returns the resulting screen as text; the three workshop names come from
        // the RD stub.
        String screen = shell.command("menu Remote diagnostics");
        assertTrue(screen, screen.contains("Central Auto Service") && screen.contains("Northside Garage")
                && screen.contains("Quick Fix Motors"));

        // job 44: the active codes of the selected vehicle, newest first, with their dates
        String list = shell.command("menu Fault codes");
        // (?s) lets . cross line breaks, so the pattern checks order in the dump: P0301, then its
        // description, then a dtc_date whose text starts with a digit, and only after that P0420.
        assertTrue(list, list.matches("(?s).*\"P0301\".*\"Cylinder 1 misfire detected\".*dtc_date AppCompatTextView \"\\d.*\"P0420\".*"));
        assertFalse(list, list.contains("P0171"));
        // Opens row index 1 of the view with id list; the details asserted below are those of
        // P0420, the second code shown.
        String details = shell.command("list list 1");
        assertEquals("DtcDetailsActivity", shell.current().getClass().getSimpleName());
        assertTrue(details, details.contains("\"P0420 Catalyst system efficiency below threshold\"")
                && details.contains("\"Check engine light\""));
    }

    /** Job 45: a finished request, and a cancelled one, shown again after another screen opened over it. */
    @Test
    @Config(application = MyApplication.class)
    public void endedRequestsShowAgainAfterAnotherScreen() throws Exception {
        // Same sign-in as the first app test, so this one also expects to start signed out.
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow");
        shell.command("menu Remote diagnostics");
        shell.command("tap background_layout");
        shell.command("type description_editText Engine light");
        shell.command("tap send_button");
        shell.command("tap Yes");
        // At 0.4 s per stub step, 15 seconds gives the request time to reach its end state.
        shell.command("wait 15");
        shell.command("menu Tutorial");
        // Opening another screen and going back builds the diagnostics screen again, so the ended
        // state must come from what was kept, not from the live request.
        String screen = shell.command("back");
        assertTrue(screen, screen.contains("\"Diagnostics completed.\"") && screen.contains("\"New request\""));

        shell.command("tap newRequest_button");
        shell.command("tap background_layout");
        shell.command("type description_editText Check");
        shell.command("tap send_button");
        shell.command("tap Yes");
        // The cancel comes right after sending, before the stub has moved the request to an end
        // state.
        shell.command("tap cancel_button");
        shell.command("wait 15");
        shell.command("menu Tutorial");
        screen = shell.command("back");
        assertTrue(screen, screen.contains("\"Cancelled.\"") && screen.contains("\"New request\""));
        // the class's other run of the app starts signed out, at the workshops
        shell.command("tap newRequest_button");
        // Logging out leaves the shared singletons signed out, which the other app test's signIn
        // depends on.
        shell.command("menu Log out");
    }

    @Test
    public void requestIsFollowedFromSentToItsResult() throws Exception {
        // Under the class's plain Application nothing of the app starts, so the stub and the
        // client are set up by hand.
        StubServers.rd();
        // as RDMainFragment sets the client up
        RDRestClient.init(new RDClientConfiguration.Builder()
                .baseUrl("https://rd-staging.example/RemoteDiagnostics/")
                .username("YOUR_RD_USERNAME")
                .password("YOUR_RD_PASSWORD")
                .build());

        // Each client call goes through await, which hands it the callback and blocks until it is
        // called.
        ServiceResponse<List<RDWorkshop>> workshops = await(cb -> RDRestClient.getInstance().getRDWorkshops(cb));
        assertTrue(workshops.isSuccessful());
        RDWorkshop workshop = workshops.getResult().get(0);
        assertEquals("Central Auto Service", workshop.getDescription());

        ServiceResponse<String> sent = await(cb -> RDRestClient.getInstance()
                .sendRDRequest(workshop.getId(), "UNIT-0101", "Engine light is on", cb));
        assertTrue(sent.isSuccessful());
        String requestId = sent.getResult();
        assertNotNull(requestId);

        // as RDProgressPresenter polls until an end state
        List<String> statuses = new ArrayList<>();
        // Set once any poll shows active warnings, even if later polls show none.
        boolean warned = false;
        RDRequestStatus status;
        // Stops at an end state, or after 20 distinct statuses so a stub that never ends cannot
        // hang the test.
        do {
            ServiceResponse<RDRequestStatus> r = await(cb -> RDRestClient.getInstance()
                    .getRDRequestStatus(workshop.getId(), requestId, cb));
            assertTrue(r.isSuccessful());
            status = r.getResult();
            // Records a status only when it differs from the last one recorded; polls returning
            // Sent, Sent, UnitInRDMode give [Sent, UnitInRDMode].
            if (statuses.isEmpty() || !statuses.get(statuses.size() - 1).equals(status.getLastStatus()))
                statuses.add(status.getLastStatus());
            warned |= status.getActiveWarnings() != null && !status.getActiveWarnings().isEmpty();
            // A 150 ms gap is well under the 0.4 s step, so each status held for a whole step is
            // usually polled more than once.
            Thread.sleep(150);
        } while (!RDStatus.Companion.isEndState(status.getLastStatus()) && statuses.size() < 20);

        assertEquals("Sent", statuses.get(0));
        assertTrue(statuses.toString(), statuses.contains("UnitInRDMode"));
        assertTrue(RDStatus.Companion.isSuccessState(status.getLastStatus()));
        assertTrue(warned);
        assertTrue(status.getResult().getTechnicalDescription().contains("P0301"));
        assertTrue(status.getResult().getUserFriendlyDescription().startsWith("2 faults found"));

        // An unknown workshop id must come back as a failed response, not as a missing answer.
        ServiceResponse<String> unknown = await(cb -> RDRestClient.getInstance()
                .sendRDRequest("no-such-workshop", "UNIT-0101", "", cb));
        assertFalse(unknown.isSuccessful());
    }

    @Test
    public void cancelledRequestEndsCancelledAndTellsTheScreens() throws Exception {
        StubServers.rd();
        RDRestClient.init(new RDClientConfiguration.Builder()
                .baseUrl("https://rd-staging.example/RemoteDiagnostics/")
                .username("YOUR_RD_USERNAME")
                .password("YOUR_RD_PASSWORD")
                .build());
        ServiceResponse<String> sent = await(cb -> RDRestClient.getInstance().sendRDRequest("ws-2", "UNIT-0102", "Check", cb));
        String requestId = sent.getResult();

        Context context = RuntimeEnvironment.getApplication();
        AtomicBoolean finished = new AtomicBoolean();
        // The receiver is registered before the cancel call, so the broadcast cannot arrive before
        // anyone is listening.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.set(true);
            }
        }, new IntentFilter("com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST"));
        // as RDProgressPresenter.cancelRequest
        RDRestClient.getInstance().cancelRDRequest("ws-2", requestId, context);
        long end = System.currentTimeMillis() + 15000;
        // LocalBroadcastManager delivers through a handler on the main looper, so the looper is
        // idled on every pass; the wait gives up after 15 s.
        while (!finished.get() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(finished.get());

        ServiceResponse<RDRequestStatus> status = await(cb -> RDRestClient.getInstance().getRDRequestStatus("ws-2", requestId, cb));
        // The cancelled request's stored status must be the user-cancel state, which RDStatus
        // classes as a failure.
        assertEquals("RDCanceledByUser", status.getResult().getLastStatus());
        assertTrue(RDStatus.Companion.isFailureState(status.getResult().getLastStatus()));
    }

    /** Runs the call and the main looper until its callback has come. */
    private static <T> ServiceResponse<T> await(Consumer<ServiceCallback<ServiceResponse<T>>> call) throws Exception {
        // Stays null until the callback runs; a null after the wait means no answer came.
        AtomicReference<ServiceResponse<T>> result = new AtomicReference<>();
        call.accept(result::set);
        long end = System.currentTimeMillis() + 15000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            // Callbacks posted to the main looper only run when a Robolectric test idles it, so
            // the loop sleeps 20 ms and idles until an answer arrives or 15 s pass.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer from the RD stub", result.get());
        return result.get();
    }
}
