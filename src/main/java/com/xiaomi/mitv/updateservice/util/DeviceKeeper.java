/*
 * Keeps at most one partial wake lock and one Wi-Fi lock in static fields. Each lock is created on
 * first acquire and cleared on release, and the class also sets wallpaper offset steps. Both locks
 * are not reference-counted, so repeated acquires need only one release, and a release without a
 * prior acquire does nothing. Everything goes through AppContext, which must be initialized first.
 */
package com.xiaomi.mitv.updateservice.util;

import android.app.WallpaperManager;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

public class DeviceKeeper {

    /**
     * Null means no lock is held; release sets the field back to null so the next acquire creates
     * a new lock.
     */
    private static PowerManager.WakeLock wakeLock;
    private static WifiManager.WifiLock wifiLock;

    public static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public static void releaseWifiLock() {
        if (wifiLock != null) {
            Tracking.log(TrackType.EVENT, "KeeperUtil.releaseWifiLock");
            wifiLock.release();
            wifiLock = null;
        }
    }

    public static void resetWallpaperOffset() {
        WallpaperManager wallpaperManager = (WallpaperManager) AppContext.getAppContext().getSystemService(Context.WALLPAPER_SERVICE);
        wallpaperManager.setWallpaperOffsetSteps(999, 0);
    }

    public static void shiftWallpaperOffset() {
        WallpaperManager wallpaperManager = (WallpaperManager) AppContext.getAppContext().getSystemService(Context.WALLPAPER_SERVICE);
        wallpaperManager.setWallpaperOffsetSteps(999, 1);
    }

    public static void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) AppContext.getAppContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AppstoreWake");
            // With counting off, one release frees the lock however many times it was acquired.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public static void acquireWifiLock() {
        if (wifiLock == null) {
            Tracking.log(TrackType.EVENT, "KeeperUtil.takeWifiLock");
            // The Wi-Fi service is looked up on the application context of the stored context.
            WifiManager wifiManager = (WifiManager) AppContext.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock("AppstoreWifiLock");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }
}
