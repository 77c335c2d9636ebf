/*
 * Mutable event record whose page:type:name key drives StatisticsTracker's level lookup.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import java.util.Map;

public class TrackEvent {
    public String page;
    public TrackType type;
    public String name;
    public Map<String, String> params;
    public int priority;

    /**
     * The type appears as its enum name, e.g. page "home", CLICK, name "ok" gives "home:CLICK:ok".
     */
    public static String buildKey(String page, TrackType type, String name) {
        return page + ":" + type + ":" + name;
    }

    public String getKey() {
        return buildKey(page, type, name);
    }
}
