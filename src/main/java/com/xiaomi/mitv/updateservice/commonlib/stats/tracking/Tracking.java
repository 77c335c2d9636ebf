/*
 * Static entry point for tracking. Each call builds a TrackEvent stamped with the current page,
 * then updates that page from ENTER and LEAVE events. The event goes first to the debug logger and
 * then to the statistics uploader.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracking {
    private static String currentPage;
    private static TrackListener statistics;

    private static TrackListener logger;

    /**
     * The insertion-ordered map keeps parameters in the order they were added when logged.
     */
    public static Map<String, String> newParams() {
        return new LinkedHashMap<String, String>();
    }

    private static void updatePage(TrackType type, String page) {
        if (type == TrackType.ENTER) {
            currentPage = page;
        } else if (type == TrackType.LEAVE) {
            currentPage = "*";
        }
    }

    static {
        currentPage = "*";
        logger = new LogTracker();
        statistics = new StatisticsTracker();
    }

    public static void log(TrackType type, String name) {
        logWithParams(type, name, null);
    }

    public static void logWithParams(TrackType type, String name, Map<String, String> params) {
        dispatch(type, name, params, 0);
    }

    /**
     * The page is read before updatePage, so an ENTER event carries the previous page. For
     * example, the first ENTER "home" is sent with page "*", and later events carry "home" until a
     * LEAVE.
     */
    public static void dispatch(TrackType type, String name, Map<String, String> params, int priority) {

        TrackEvent event = new TrackEvent();

        event.page = currentPage;
        event.type = type;
        event.name = name;
        event.params = params;
        event.priority = priority;

        // A null params map is replaced with an empty one, because StatisticsTracker writes into
        // it.
        if (params == null)
        {
            event.params = new HashMap<String, String>();
        }

        updatePage(type, name);

        logger.onTrack(event);
        statistics.onTrack(event);
    }

    public static void logImmediately(TrackType type, String name, Map<String, String> params) {
        dispatch(type, name, params, 1);
    }

}
