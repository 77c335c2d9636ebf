/*
 * Forwards named events with string parameters to Firebase Analytics, behind a static on/off flag.
 * initialize must run after AppContext.init, because the analytics instance is built from the
 * stored application context; before initialize, or after disable, logEvent drops every event.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.xiaomi.mitv.updateservice.util.AppContext;

import java.util.Map;
import java.util.Set;

public class FirebaseTracker {

    /**
     * Starts false, so events are dropped until initialize has run.
     */
    private static boolean enabled;
    private static FirebaseAnalytics analytics;

    public static void initialize() {
        enabled = true;
        if (enabled) {
            analytics = FirebaseAnalytics.getInstance(AppContext.getAppContext());
        }
    }

    public static void disable() {
        enabled = false;
    }

    public static void logEvent(String name, Map<String, String> params) {
        if (!enabled) {
            return;
        }

        // A null or empty params map leaves the bundle null, so the event is sent with no
        // parameters.
        Bundle bundle = null;
        if (params != null && params.size() > 0) {
            bundle = new Bundle();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }

        analytics.logEvent(name, bundle);
    }
}
