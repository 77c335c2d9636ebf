/*
 * Holds the application Context and its default SharedPreferences in static fields. init must run
 * before either getter is used, or both return null.
 */
package com.xiaomi.mitv.updateservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppContext {
    private static Context appContext;
    private static SharedPreferences prefs;

    public static Context getAppContext() {
        return appContext;
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static void init(Context app) {
        appContext = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }
}
