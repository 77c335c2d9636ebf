package com.xiaomi.mitv.updateservice;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Replaces Robolectric 4.18.1's own WallpaperManager shadow, whose methods name a class that SDK 35
 * lacks (android.app.wallpaper.WallpaperDescription), so that the keep-awake's wallpaper offset
 * calls run the framework's own code.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
}
