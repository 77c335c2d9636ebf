package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

/**
 * Holds only a mutable shared tag string.
 */
public class TrackDirection {

    // Page Track In
    public static String inTag = "in";

}
