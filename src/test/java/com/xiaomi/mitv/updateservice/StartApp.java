package com.xiaomi.mitv.updateservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of a run, as the README's start command runs it: Robolectric creates the
 * application from the manifest, which starts the boot; this gives the device's state, delivers
 * the alarms the app scheduled, and lets the app work with the update server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        Context app = TestHelper.bootedApp();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires every alarm that the boot scheduled, once, so each scheduled job runs now instead
        // of after its interval.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            shadowOf(am).fireAlarm(alarm);
        }
        // Ends when the home job has logged and two installs have completed.
        TestHelper.waitFor("the device status and both deploys", () -> TestHelper.logged("home update")
                && ShadowLog.getLogsForTag(TestHelper.LOG_TAG).stream().filter(item -> item.msg.contains("installExec_complete")).count() == 2);
    }
}
