/*
 * StatisticsTracker uploads only ENTER, LEAVE, CLICK, STAT and APP_INTERCEPT.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

public enum TrackType {
    ENTER, LEAVE, FOCUS, CLICK, EVENT, ERROR, STAT, APP_INTERCEPT, NETWORK, PROFILING,
}
