/*
 * Checks that AppStateRegistry records already installed packages in its startup scan, and that
 * package broadcasts reach both a listener for one package and a global listener. The expected
 * lists show which broadcasts become events, including replacing removals and external storage
 * changes.
 */
package com.xiaomi.mitv.updateservice.appmodel;

import static com.xiaomi.mitv.updateservice.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.xiaomi.mitv.updateservice.TestHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PackageTrackingTest {
    private Application app;

    /**
     * Idling after each broadcast delivers it at once, so events are recorded in sending order.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.parse("package:" + packageName));
    }

    @Test
    public void scanAndPackageBroadcastsReachTheListeners() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before boot, so the startup scan, not a broadcast, records it.
        TestHelper.installPackage(app, "com.example.notes", 1, null);
        TestHelper.bootedApp();
        AppStateRegistry registry = AppStateRegistry.getInstance();
        waitFor("the package scan", registry::isReady);
        assertTrue(registry.getState("com.example.notes").installed);

        List<String> perPackage = new CopyOnWriteArrayList<>();
        List<String> global = new CopyOnWriteArrayList<>();
        registry.addListener("com.example.added", (name, event, state) -> perPackage.add(event.code + ":" + state.installed));
        registry.addGlobalListener((name, event, state) -> global.add(name + ":" + event.code + ":" + state.installed));

        TestHelper.installPackage(app, "com.example.added", 1, null);
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.added"));
        // The removal with EXTRA_REPLACING produces no event while the replacing add reports
        // INSTALLED again, so the four package broadcasts give three events.
        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.added").putExtra(Intent.EXTRA_REPLACING, true));
        send(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.added").putExtra(Intent.EXTRA_REPLACING, true));
        send(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.added"));
        String[] external = {"com.example.notes"};
        // Storage becoming unavailable reports each listed package as UNINSTALLED and available
        // again as INSTALLED; only the global listener sees com.example.notes.
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE).putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, external));
        send(new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE).putExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST, external));

        // Events carry the package's state at that moment, so installed follows each change.
        assertEquals("[INSTALLED:true, INSTALLED:true, UNINSTALLED:false]", perPackage.toString());
        assertEquals("[com.example.added:INSTALLED:true, com.example.added:INSTALLED:true, com.example.added:UNINSTALLED:false, "
                + "com.example.notes:UNINSTALLED:false, com.example.notes:INSTALLED:true]", global.toString());
    }
}
