/*
 * Reads the packaged configuration through ConfigurationHelper and checks the login choices, menu
 * items, autostop maximum, logbook tabs and notification settings it reports.
 */
package com.veldevan.aftermarket.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The shipped res/raw/configuration.json as ConfigurationHelper reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConfigurationHelperTest {

    /**
     * Both tests get the helper through this method, passing the Robolectric application as the
     * context.
     */
    private ConfigurationHelper config() {
        return ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loggedOutUserGoesToStandardLoginNotAutologin() {
        ConfigurationHelper config = config();
        assertTrue(config.hasLoginScreen());
        assertEquals("Standard", config.getLoginScreenType());
        assertFalse(config.hasAutoLogin());
        assertTrue(config.isRegistrationButtonVisible());
    }

    @Test
    public void menuSettingsAndNotificationCentreComeFromTheFile() {
        ConfigurationHelper config = config();
        assertTrue(config.isRemoteDiagnosticsEnabled());
        assertTrue(config.hasPlaceNotificationsNavigationItem());
        // A delta of 0 requires exactly 30.
        assertEquals(30f, config.getAutostopThresholdMax(), 0f);
        // Copying both sides into ArrayLists makes the comparison order-sensitive, so the tab keys
        // must come as days_7 and then days_30.
        assertEquals(new ArrayList<>(Arrays.asList("days_7", "days_30")), new ArrayList<>(config.getLogbook2Tabs().keySet()));
        // DrivingExceptions counts 3, SmartDrive and MBeacons 2 each, the five other types 1 each
        assertEquals(12, config.getEnabledNotificationsCount());
        assertTrue(config.isNotificationEnabled(ConfigurationHelper.NOTIFICATIONS_PLACE));
    }
}
