/*
 * Checks that Robolectric creates UpdateServiceApp from the manifest and that, once boot
 * completes, the app has scheduled alarms for exactly three receivers.
 */
package com.xiaomi.mitv.updateservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void manifestApplicationBootsAndSchedulesTheAlarms() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof UpdateServiceApp);
        TestHelper.bootedApp();

        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // A TreeSet drops repeated alarms for one receiver and sorts the names, so the string
        // compare does not depend on scheduling order.
        Set<String> targets = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The short class name is relative to the package, giving forms like
            // .schedule.ScheduleMgr$Home.
            targets.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        assertEquals("[.schedule.ScheduleMgr$Device, .schedule.ScheduleMgr$Home, .schedule.ScheduleMgr$Hourly]", targets.toString());
    }
}
