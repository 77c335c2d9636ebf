/*
 * Checks that a tracked package in any state other than NON makes the app hold a wake lock and a
 * Wi-Fi lock and persist that it is keeping awake, and that NON releases both and persists the
 * change. The test drives the state through AppStateRegistry and reads the saved LifeKeeperRecord
 * from the app's files.
 */
package com.xiaomi.mitv.updateservice.applife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.xiaomi.mitv.updateservice.TestHelper;
import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class KeepAwakeTest {
    private Application app;

    /**
     * Changes the registry's own state object and publishes it with a DOWNLOAD event so listeners
     * react; idling the main looper lets their work finish before the asserts.
     */
    private void setState(AppState.State value) {
        AppState state = AppStateRegistry.getInstance().getState("com.example.notes");
        state.state = value;
        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.DOWNLOAD;
        AppStateRegistry.getInstance().update("com.example.notes", event, state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Deserializes the first object in objectstore-0/record and reads its private isKeeping field
     * by reflection.
     */
    private boolean recordedKeeping() throws Exception {
        File file = new File(app.getFilesDir(), "objectstore-0/record");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object record = in.readObject();
            Field keeping = LifeKeeperRecord.class.getDeclaredField("isKeeping");
            keeping.setAccessible(true);
            return keeping.getBoolean(record);
        }
    }

    @Test
    public void anyStateButNonKeepsTheDeviceAwake() throws Exception {
        app = TestHelper.bootedApp();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        setState(AppState.State.DOWNLOADING);
        // The latest wake lock; the same object is checked again after NON to confirm its release.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertTrue(recordedKeeping());

        setState(AppState.State.NON);
        assertFalse(wakeLock.isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(recordedKeeping());
    }
}
