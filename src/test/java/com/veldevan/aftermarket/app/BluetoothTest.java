package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.veldevan.aftermarket.Shell;
import com.veldevan.ibeacons.BluetoothDeviceManager;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.BluetoothHost;

/** Job 49: the car's hands-free, paired with the phone, becomes driver's recording device and is listed back from the portal. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    @Test
    public void aPairedHandsFreeIsListedWithItsUnit() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, BluetoothFragment.class);
        shell.command("tap " + BluetoothHost.HANDS_FREE);
        shell.command("tap button1");
        shell.settle(3000);
        shell.command("menu Bluetooth"); // the screen again: the list read back from the portal
        shell.settle(3000);

        String serial = null;
        for (ScpBeacon beacon : BluetoothDeviceManager.getInstance(RuntimeEnvironment.getApplication()).getLocallyPairedDevices())
            if (BluetoothHost.HANDS_FREE.equals(beacon.name)) serial = beacon.subscriptionUnitSerialNumber;
        // the unit of driver's SmartDrive vehicle, as the portal stored it with the device
        String unit = null;
        for (JsonElement v : StubServers.portalData("Vehicles"))
            if ("Soft".equals(v.getAsJsonObject().get("UnitType").getAsString())) unit = v.getAsJsonObject().get("UnitSerialNumber").getAsString();
        assertEquals(unit, serial);
        assertTrue(shell.screen().indexOf(BluetoothHost.HANDS_FREE) < shell.screen().indexOf("Visible devices"));
    }
}
