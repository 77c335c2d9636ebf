/*
 * The Device alarm fetches the device status once and saves its two intervals into the "setting"
 * preferences, and a second firing makes no new request. installSilently asks the server for an
 * APK's URL and md5, then downloads and installs it. A package the server has no entry for ends in
 * INSTALL_FAILED with a server error logged.
 */
package com.xiaomi.mitv.updateservice.retroapi;

import static com.xiaomi.mitv.updateservice.TestHelper.apk;
import static com.xiaomi.mitv.updateservice.TestHelper.logged;
import static com.xiaomi.mitv.updateservice.TestHelper.md5;
import static com.xiaomi.mitv.updateservice.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import com.xiaomi.mitv.updateservice.TestHelper;
import com.xiaomi.mitv.updateservice.TestHelper.LocalServer;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.appmodel.appinstall.AppInstaller;
import com.xiaomi.mitv.updateservice.schedule.ScheduleMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UpdateServerApiTest {
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = TestHelper.bootedApp();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void deviceAlarmSavesTheStatusOncePerCoolDown() throws Exception {
        // The response keys are expected under the preference keys home_interval and
        // third_interval.
        server.put("/api/device/status", "{\"home_apk_update_time\": 1800, \"third_apk_update_time\": 7320}");
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = app.getSharedPreferences("setting", 0);

        TestHelper.fireAlarm(app, ScheduleMgr.Device.class);
        // The deviceStatus flag marks the end of the save, so the intervals are read only after it
        // is set.
        waitFor("the saved status", () -> settings.getBoolean("deviceStatus", false));
        assertEquals(1800, settings.getInt("home_interval", 0));
        assertEquals(7320, settings.getInt("third_interval", 0));

        TestHelper.fireAlarm(app, ScheduleMgr.Device.class);
        // The pause gives the second firing time to send a request if it would. The request log
        // must still hold just the first one.
        Thread.sleep(1000);
        assertEquals("[/api/device/status]", server.requests.toString());
    }

    @Test
    public void installSilentlyTakesTheApkFromTheServerAndReportsItsErrors() throws Exception {
        server.files.put("/apks/notes-2.apk", apk("notes-2.apk"));
        server.put("/api/apk/com.example.notes", "{\"url\": \"" + server.url("/apks/notes-2.apk")
                + "\", \"md5\": \"" + md5(apk("notes-2.apk")) + "\"}");
        List<String> events = new CopyOnWriteArrayList<>();
        AppStateRegistry.getInstance().addGlobalListener((name, event, state) -> events.add(name + ":" + event.code));

        AppInstaller.getInstance().installSilently("com.example.notes", false, false, "test");
        // The server has no /api/apk entry for this package, so its lookup fails.
        AppInstaller.getInstance().installSilently("com.example.gone", false, false, "test");
        waitFor("both installs to end", () -> events.contains("com.example.notes:OTHER_INSTALLED")
                && events.contains("com.example.gone:INSTALL_FAILED"));

        // These log markers show the URL lookup succeeded for one install and a server error was
        // reported for the other.
        assertTrue(logged("installExec_gotUrl"));
        assertTrue(logged("errorType=server"));
        assertTrue(server.requests.contains("/apks/notes-2.apk"));
    }
}
