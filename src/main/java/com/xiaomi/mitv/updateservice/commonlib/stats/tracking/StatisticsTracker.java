/*
 * Decides for each event whether to upload it, by looking up wildcard keys in a static level table
 * from the most to the least specific. Uploaded events get page, flavor, product code and Android
 * ID parameters and go to FirebaseTracker. Types with no table entry, such as FOCUS, ERROR or
 * PROFILING, resolve to IGNORE.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import com.xiaomi.mitv.updateservice.device.DeviceInfoManager;
import com.xiaomi.mitv.updateservice.util.AppContext;

import java.util.HashMap;
import java.util.Map;

public class StatisticsTracker implements TrackListener {

    /**
     * Keys use TrackEvent.buildKey's page:type:name form, with "*" as the wildcard.
     */
    private static Map<String, StatsLevel> levels = new HashMap<String, StatsLevel>();
    public static String flavor = "updateservice";

    static {
        levels.put(TrackEvent.buildKey("*", TrackType.ENTER, "*"), StatsLevel.UPLOAD);
        levels.put(TrackEvent.buildKey("*", TrackType.LEAVE, "*"), StatsLevel.UPLOAD);

        levels.put(TrackEvent.buildKey("*", TrackType.CLICK, "*"), StatsLevel.UPLOAD);
        levels.put(TrackEvent.buildKey("*", TrackType.STAT, "*"), StatsLevel.UPLOAD);
        levels.put(TrackEvent.buildKey("*", TrackType.APP_INTERCEPT, "*"), StatsLevel.UPLOAD);
    }

    /**
     * Tries the exact key, then *:type:name, then page:type:*, then *:type:*. Example: a CLICK
     * named "ok" on page "home" misses the first three and matches "*:CLICK:*", which gives
     * UPLOAD.
     */
    private StatsLevel getLevel(TrackEvent event) {
        String eventKey = event.getKey();
        StatsLevel level = levels.get(eventKey);
        if (level != null) {
            return level;
        }

        eventKey = TrackEvent.buildKey("*", event.type, event.name);
        level = levels.get(eventKey);
        if (level != null)
            return level;

        // The page-specific lookup is skipped when the page is already the wildcard; page must not
        // be null here.
        if (!event.page.equals("*"))
        {
            eventKey = TrackEvent.buildKey(event.page, event.type, "*");
            level = levels.get(eventKey);
            if (level != null)
                return level;
        }

        eventKey = TrackEvent.buildKey("*", event.type, "*");
        level = levels.get(eventKey);
        if (level != null)
            return level;

        return StatsLevel.IGNORE;
    }

    private void uploadEvent(TrackEvent event) {
        DeviceInfoManager deviceInfoManager = DeviceInfoManager.getInstance(AppContext.getAppContext());
        // Writes into the caller's params map in place, so these keys stay in that map afterwards.
        event.params.put("page", event.page);
        event.params.put("flavor", flavor);
        event.params.put("ptf", deviceInfoManager.getProductCode());

        event.params.put("anonymous_device_id", deviceInfoManager.getAndroidId());

        FirebaseTracker.logEvent(event.name, event.params);
    }

    @Override
    public void onTrack(TrackEvent event) {
        StatsLevel level = getLevel(event);
        if (level == StatsLevel.IGNORE) {
            return;
        }
        uploadEvent(event);
    }

    private enum StatsLevel {
        IGNORE,
        UPLOAD,
    }
}
