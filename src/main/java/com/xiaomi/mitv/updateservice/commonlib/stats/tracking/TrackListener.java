/*
 * Receives each event that Tracking dispatches.
 */
package com.xiaomi.mitv.updateservice.commonlib.stats.tracking;

public interface TrackListener {

    public void onTrack(TrackEvent event);
}
