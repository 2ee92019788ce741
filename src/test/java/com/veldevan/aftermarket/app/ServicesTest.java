package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.aca.ACADashboardFragment;
import com.veldevan.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Services and the vehicle's details, for driver's first vehicle on the portal stub: jobs 38 (upcoming services: one
 * dismissed), 40 (service history: the actual cost and the rating edited, a photo attached), 42 (ID Garages: the quote page for a work
 * type and postcode) and 43 (vehicle details: name and odometer edited, the name kept
 * with its vehicle when another is picked before the portal answers).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        return shell;
    }

    @Test
    public void aDismissedUpcomingServiceIsCanceledOnThePortal() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Upcoming services");
        shell.command("tap button_dismiss");
        shell.command("tap Yes");
        assertEquals("Canceled", StubServers.portalItem("ServiceJobs", "Id", 5001).get("Status").getAsString());
    }

    @Test
    public void theEditedCostAndRatingOfAFinishedServiceAreSaved() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Service history");
        shell.command("tap button_edit");
        shell.command("type value_cost 215,5"); // a decimal comma
        shell.command("swipe value_cost up"); // Save below the fold
        shell.command("tap rating_bar 0.5 0.5"); // the third of five stars
        shell.command("tap button_save");
        shell.settle(2000);
        assertEquals(215.5, StubServers.portalItem("ServiceJobs", "Id", 5003).get("Price").getAsDouble(), 1e-6);
        assertEquals(3, StubServers.portalItem("ServiceJobs", "Id", 5003).getAsJsonObject("Rating").get("RatingService").getAsInt());
    }

    @Test
    public void aPhotoTakenWithTheCameraAppIsAttachedToTheFinishedService() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Service history");
        shell.command("tap button_edit");
        shell.command("swipe value_cost up");
        shell.command("tap button_attachment");
        shell.command("tap Camera");
        shell.command("tap Take picture");
        shell.settle(2000);
        // the camera app's picture, 1600 x 1200, as the app uploaded it
        String attached = StubServers.portalItem("Attachments", "ServiceJobId", 5003).get("Data").getAsString();
        assertEquals(1600, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(attached))).getWidth());
    }

    @Test
    public void idGaragesOpensTheQuotePageForTheWorkTypePostcodeAndPlate() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Find a garage");
        shell.command("tap MOT");
        shell.command("type postcode_EditText 69003");
        shell.command("tap get_quotes_Button");
        assertEquals("http://www.idgarages.com/devis/69003/mot/FG-123-HK/?utm_source=PartnerInsurer&utm_medium=partner&utm_campaign=cle_connectee",
                shell.outside.get(shell.outside.size() - 1).getDataString());
    }

    @Test
    public void vehicleDetailsSaveTheNewNameAndOdometer() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Vehicle details");
        shell.command("type value_friendly_name Citroën d'Hélène");
        shell.command("type value_odometer 60000");
        shell.command("swipe value_odometer up");
        shell.command("tap button_save");
        shell.settle(2000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        JsonObject vehicle = StubServers.portalItem("Vehicles", "PolicyVehicleUnitId", 101);
        assertEquals("Citroën d'Hélène", vehicle.get("FriendlyName").getAsString());
        assertEquals(60000, vehicle.getAsJsonObject("Vehicle").get("Odometer").getAsInt());
    }

    @Test
    public void aNameWhoseSaveAnswersAfterAnotherVehicleIsPickedStaysWithItsVehicle() throws Exception {
        Shell shell = signedIn();
        Activity main = shell.current();
        shell.command("menu Vehicle details");
        shell.command("type value_friendly_name Family car 2");
        shell.current().findViewById(R.id.button_save).performClick(); // the screen closes at once
        Thread.sleep(1000); // the portal answers the save before the pick of the second vehicle below is handled
        ListView vehicles = main.findViewById(R.id.vehicles_frame).findViewById(android.R.id.list);
        vehicles.performItemClick(vehicles.getChildAt(2), 2, vehicles.getItemIdAtPosition(2));
        shell.settle(3000);
        shell.openScreen(ACADashboardFragment.class);
        assertEquals("City car (GB-456-LM)", ((TextView) shell.current().findViewById(R.id.text_vehicle)).getText().toString());
    }
}
