/*
 * Drives the deploy flow end to end against a local HTTP server that serves two APKs. setUp
 * records every app-state event as "package:EVENT" in a shared list, and the tests poll that list
 * with waitFor. The first test fires the Hourly and Home alarms and checks which entries of each
 * deploy list end in an install, an uninstall, a bare download or nothing. It then fires both
 * alarms again and expects each list to have been fetched only once. The second test checks that a
 * popup deploy opens the consent screen before anything is downloaded, and installs only after OK
 * is clicked.
 */
package com.xiaomi.mitv.updateservice.deploy;

import static com.xiaomi.mitv.updateservice.TestHelper.apk;
import static com.xiaomi.mitv.updateservice.TestHelper.logged;
import static com.xiaomi.mitv.updateservice.TestHelper.md5;
import static com.xiaomi.mitv.updateservice.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.mitv.updateservice.R;
import com.xiaomi.mitv.updateservice.TestHelper;
import com.xiaomi.mitv.updateservice.TestHelper.LocalServer;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.schedule.ScheduleMgr;
import com.xiaomi.mitv.updateservice.ui.TipActivity;

import download.engine.core.DownloadPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeployManagerTest {
    private Application app;
    private LocalServer server;
    /**
     * A copy-on-write list lets the listener add entries from any thread while waitFor and the
     * asserts iterate over it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = TestHelper.bootedApp();
        server = new LocalServer();
        server.files.put("/apks/notes-2.apk", apk("notes-2.apk"));
        server.files.put("/apks/launcher-1.apk", apk("launcher-1.apk"));
        AppStateRegistry.getInstance().addGlobalListener((name, event, state) -> events.add(name + ":" + event.code));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds one deploy entry, with its md5 taken from the same APK the server serves so the
     * checksum matches. For example, ("com.example.notes", 2, 0, "notes-2.apk", false) gives
     * {"package_name": "com.example.notes", "version": 2, "type": 0, "popup": false, "url":
     * ".../apks/notes-2.apk", "md5": "..."}.
     */
    private String deploy(String packageName, int version, int type, String apk, boolean popup) throws Exception {
        return "{\"package_name\": \"" + packageName + "\", \"version\": " + version + ", \"type\": " + type
                + ", \"popup\": " + popup + ", \"url\": \"" + server.url("/apks/" + apk)
                + "\", \"md5\": \"" + md5(apk(apk)) + "\"}";
    }

    @Test
    public void hourlyAndHomeAlarmsApplyTheirDeployLists() throws Exception {
        // The installed versions set up the cases: "current" already has version 2, "old" is the
        // target of the type 1 entry, and "newer" at 3 is above its deploy version 2.
        TestHelper.installPackage(app, "com.example.current", 2, null);
        TestHelper.installPackage(app, "com.example.old", 1, null);
        TestHelper.installPackage(app, "com.example.newer", 3, null);
        server.put("/api/deploy/apps", "[" + deploy("com.example.notes", 2, 0, "notes-2.apk", false)
                + "," + deploy("com.example.current", 2, 0, "notes-2.apk", false)
                + "," + deploy("com.example.old", 1, 1, "notes-2.apk", false)
                + "," + deploy("com.example.missing", 2, 2, "notes-2.apk", false)
                + "," + deploy("com.example.newer", 2, 2, "launcher-1.apk", false).replace("}", ", \"allow_downgrade\": true}")
                + "," + deploy("com.example.cached", 2, 3, "notes-2.apk", false) + "]");
        server.put("/api/deploy/home", "[" + deploy("com.example.launcher", 1, 0, "launcher-1.apk", false) + "]");

        TestHelper.fireAlarm(app, ScheduleMgr.Hourly.class);
        // The cached entry is only expected to be downloaded to this path, and the wait below
        // checks the file's length.
        File cached = new File(DownloadPaths.getInstance().getFilePath("com.example.cached"));
        waitFor("the app deploys", () -> events.contains("com.example.notes:OTHER_INSTALLED")
                && events.contains("com.example.newer:OTHER_INSTALLED")
                && logged("silence_uninstall:{name=com.example.old}") && cached.length() == 548);
        TestHelper.fireAlarm(app, ScheduleMgr.Home.class);
        waitFor("the home deploy", () -> events.contains("com.example.launcher:OTHER_INSTALLED"));
        // After the pause, both alarms fire again and must log their cool-downs. The request
        // counts then show that each list was fetched once over two firings.
        Thread.sleep(4000);
        TestHelper.fireAlarm(app, ScheduleMgr.Hourly.class);
        TestHelper.fireAlarm(app, ScheduleMgr.Home.class);
        waitFor("the cool-downs", () -> logged("FiredHourly:{hourlyCoolDown=true}") && logged("FiredHome:{homeCoolDown=true}"));
        assertEquals(1, server.requests.stream().filter("/api/deploy/apps"::equals).count());
        assertEquals(1, server.requests.stream().filter("/api/deploy/home"::equals).count());

        // "current" matches its installed version, "missing" has no installed package, and
        // "cached" is downloaded but never installed, so none of them may raise an event.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("com.example.current")
                || e.startsWith("com.example.missing") || e.startsWith("com.example.cached")));
        // Of the five entries that use notes-2.apk, only "notes" and "cached" fetch it; "old" is
        // an uninstall.
        assertEquals(2, server.requests.stream().filter("/apks/notes-2.apk"::equals).count());
    }

    @Test
    public void popupDeployWaitsForTheOkOnTheConsentScreen() throws Exception {
        server.put("/api/deploy/apps", "[" + deploy("com.example.notes", 2, 0, "notes-2.apk", true) + "]");

        DeployManager.getInstance().triggerAppDeploys();
        Intent[] started = new Intent[1];
        // The array cell lets the lambda keep the intent it polls for.
        waitFor("the consent screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(TipActivity.class.getName(), started[0].getComponent().getClassName());
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
        // context.
        assertTrue((started[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Nothing is downloaded before consent is given.
        assertFalse(server.requests.contains("/apks/notes-2.apk"));

        TipActivity tip = Robolectric.buildActivity(TipActivity.class, started[0]).setup().get();
        // Back must not dismiss the screen; only OK finishes it.
        tip.onBackPressed();
        assertFalse(tip.isFinishing());
        tip.findViewById(R.id.ok).performClick();
        assertTrue(tip.isFinishing());
        waitFor("the install", () -> events.contains("com.example.notes:OTHER_INSTALLED"));
    }
}
