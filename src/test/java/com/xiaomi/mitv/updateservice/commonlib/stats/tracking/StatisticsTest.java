/*
 * Checks that Tracking logs a STAT event locally even before consent but uploads STAT events only
 * while the individual_privacy_enabled setting is 1, reading uploads from the FirebaseAnalytics
 * log tag.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import static com.xiaomi.mitv.updateservice.TestHelper.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private static List<String> uploaded() {
        // Each upload shows up as one log line under this tag, so the list stands for what was
        // sent.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void statEventsAreUploadedOnlyAfterConsent() {
        Application app = RuntimeEnvironment.getApplication();
        Tracking.log(TrackType.STAT, "before_consent");
        assertTrue(logged("STAT:before_consent"));
        assertTrue(uploaded().isEmpty());

        Settings.Global.putInt(app.getContentResolver(), "individual_privacy_enabled", 1);
        // Idling delivers the settings change to the app before the next log calls.
        shadowOf(Looper.getMainLooper()).idle();
        Tracking.log(TrackType.EVENT, "event_after_consent");
        Tracking.log(TrackType.STAT, "stat_after_consent");

        List<String> uploaded = uploaded();
        // Only the STAT event after consent is uploaded; the EVENT-type call is not.
        assertEquals(uploaded.toString(), 1, uploaded.size());
        String event = uploaded.get(0);
        // An upload is the event name followed by parameters such as page, flavor, ptf and an
        // anonymous device id.
        assertTrue(event, event.startsWith("stat_after_consent ") && event.contains(" page=*")
                && event.contains(" flavor=updateservice") && event.contains(" ptf=606")
                && event.contains(" anonymous_device_id="));

        Settings.Global.putInt(app.getContentResolver(), "individual_privacy_enabled", 0);
        shadowOf(Looper.getMainLooper()).idle();
        Tracking.log(TrackType.STAT, "stat_after_withdrawal");
        // Setting the value back to 0 stops uploads, so the count stays at one.
        assertEquals(uploaded().toString(), 1, uploaded().size());
    }
}
