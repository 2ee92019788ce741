/*
 * Checks that DateHelper turns ISO timestamps with an offset into DateTime and back into a UTC
 * string. Also checks ValidationUtil's e-mail test on a full address, a truncated one, an empty
 * string and null.
 */
package com.veldevan.aftermarket.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The date parsing that server timestamps go through, and the e-mail check of the registration form. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DateAndValidationTest {

    @Test
    public void serverTimestampsKeepTheirInstantAndBadOnesGiveNull() {
        DateTime local = DateHelper.getLocalTime("2026-03-01T10:00:00.000+02:00");
        // Comparing millis checks only the instant: 10:00 at +02:00 is 08:00 UTC, whatever zone
        // getLocalTime attaches.
        assertEquals(new DateTime(2026, 3, 1, 8, 0, DateTimeZone.UTC).getMillis(), local.getMillis());
        // A timestamp with no offset or zone gives null, not a guessed zone.
        assertNull(DateHelper.getLocalTime("2026-03-01T10:00:00"));
        // The UTC string carries whole seconds and a Z suffix, with no milliseconds.
        assertEquals("2026-03-01T08:00:00Z", DateHelper.dateTimeToUtcString(local.withZone(DateTimeZone.UTC)));
        assertNull(DateHelper.dateTimeToUtcString(null));
    }

    @Test
    public void registrationAcceptsOnlyWholeEmailAddresses() {
        assertTrue(ValidationUtil.isValidEmail("driver@portal.example"));
        assertFalse(ValidationUtil.isValidEmail("driver@"));
        assertFalse(ValidationUtil.isValidEmail(""));
        assertFalse(ValidationUtil.isValidEmail(null));
    }
}
