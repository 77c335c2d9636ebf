/*
 * Writes every tracked event to the Android debug log as type:name:params:priority, without any
 * filtering.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import android.util.Log;

public class LogTracker implements TrackListener {

    @Override
    public void onTrack(TrackEvent event) {
        printEvent(event);
    }

    private static void printEvent(TrackEvent event) {
        logEvent(event);
    }

    private static void logEvent(TrackEvent event) {
        // The params map is printed with its own toString.
        Log.d("PatchWallUpdateService",
                event.type + ":" + event.name + ":" + event.params + ":" + event.priority);
    }

}
