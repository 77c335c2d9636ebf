/*
 * Keeps the device awake while at least one reason string is held: it resets the wallpaper offset,
 * takes a wake lock and a Wi-Fi lock, and records the on/off state through LifeKeeperRecord. The
 * private constructor registers a global listener with AppStateRegistry. On every state change,
 * that listener rechecks all states and acquires or releases the reason "installing" depending on
 * whether any state is not NON. The first acquire starts keeping, and the release that empties the
 * reason set stops it.
 */
package com.xiaomi.mitv.updateservice.applife;

import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.util.DeviceKeeper;

import java.util.HashSet;
import java.util.Set;

public class LifeKeeper {
    /**
     * Held reasons. Because this is a set, acquiring the same reason twice counts once, and a
     * single release of it is enough to drop it.
     */
    private Set<String> reasons = new HashSet<String>();

    /**
     * Tracks whether the locks are currently held, so that startKeeping and stopKeeping each run
     * only on a transition.
     */
    private boolean keeping = false;

    private static class SingletonHolder {
        static final LifeKeeper INSTANCE = new LifeKeeper();
    }

    public static LifeKeeper getInstance() {
        return LifeKeeper.SingletonHolder.INSTANCE;
    }

    private LifeKeeper() {
        AppStateRegistry.getInstance().addGlobalListener(new AppStateRegistry.AppStateListener() {
            @Override
            public void onStateChanged(String packageName, AppStateEvent event, AppState state) {
                // Rescans every registered state instead of trusting the single event, so a
                // package that goes back to NON releases "installing" only if no other package is
                // still busy.
                boolean keep = false;
                for(AppState s : AppStateRegistry.getInstance().getAllStates()) {
                    if(s.state != AppState.State.NON){
                        keep = true;
                        break;
                    }
                }

                if(keep) {
                    LifeKeeper.this.acquire("installing");
                } else {
                    LifeKeeper.this.release("installing");
                }
            }
        });
    }

    private void startKeeping() {
        DeviceKeeper.resetWallpaperOffset();
        DeviceKeeper.acquireWakeLock();
        DeviceKeeper.acquireWifiLock();
        LifeKeeperRecord.saveKeeping(true);
    }

    private void stopKeeping() {
        DeviceKeeper.shiftWallpaperOffset();
        DeviceKeeper.releaseWakeLock();
        DeviceKeeper.releaseWifiLock();
        LifeKeeperRecord.saveKeeping(false);
    }

    /**
     * The start check happens before the add, so only the call that finds the set empty starts
     * keeping. For example, acquire("a") starts keeping, and a later acquire("b") only adds "b".
     */
    public void acquire(String reason) {
        if(reasons.isEmpty() && !keeping) {
            keeping = true;
            Tracking.log(TrackType.EVENT, "startKeep:" + reason);
            startKeeping();
        }
        reasons.add(reason);
    }

    /**
     * Releasing a reason that is not held still reaches the check, but the keeping flag makes the
     * stop run only once.
     */
    public void release(String reason) {
        reasons.remove(reason);
        if(reasons.isEmpty() && keeping) {
            keeping = false;
            Tracking.log(TrackType.EVENT, "stopKeep:" + reason);
            stopKeeping();
        }
    }
}
