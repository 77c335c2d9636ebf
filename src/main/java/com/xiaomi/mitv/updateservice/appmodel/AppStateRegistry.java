/*
 * Central store of one AppState per package name and dispatcher of state-change events. Its
 * constructor subscribes to AppPackageMonitor and seeds states from the monitor's current
 * packages. The monitor's scan, add, update and remove notifications become INSTALLED or
 * UNINSTALLED events passed to update. update stores the state, and dispatch then posts
 * notifications to the main looper. Listeners registered for that package go first, then global
 * listeners kept under the key "all".
 */
package com.xiaomi.mitv.updateservice.appmodel;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppStateRegistry {
    public interface AppStateListener{
        void onStateChanged(String packageName, AppStateEvent event, AppState state);
    }

    private static AppStateRegistry instance;
    /**
     * States stay in this map after uninstall, with installed set to false. Nothing in this class
     * removes entries.
     */
    private Map<String, AppState> states = new ConcurrentHashMap<String, AppState>();
    /**
     * Each list is a CopyOnWriteArrayList, so the main-thread loop in notifyListeners can iterate
     * while other callers add or remove listeners.
     */
    private Map<String, List<AppStateListener>> listeners = new ConcurrentHashMap<String, List<AppStateListener>>();
    /**
     * Every listener call is posted here, so listeners run on the main thread whichever thread
     * called update.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once the package scan's results are in, so isReady is false until then.
     */
    private boolean ready = false;
    private final AppPackageMonitor.PackageListener packageListener = new AppPackageMonitor.PackageListener() {
        @Override
        public void onPackagesScanned(List<AppPackage> pkgList) {
            // ready is set even for a null list. This callback also fires for packages on newly
            // available external storage.
            if(pkgList != null) {
                for (AppPackage pkg : pkgList) {
                    // For an unknown package, getState returns a new, unstored AppState whose
                    // packageName field stays null. It enters the map only through the update
                    // below.
                    AppState state = AppStateRegistry.this.getState(pkg.info.packageName);
                    state.installed = true;
                    state.appPackage = pkg;
                    AppStateEvent event = new AppStateEvent();
                    event.code = AppStateEvent.EventCode.INSTALLED;
                    AppStateRegistry.this.update(pkg.info.packageName, event, state);
                }
            }
            ready = true;
        }

        @Override
        public void onPackageUpdated(AppPackage pkg) {
            AppState state = AppStateRegistry.this.getState(pkg.info.packageName);
            // Resetting the phase to NON lets LifeKeeper release "installing" once no other
            // package is busy.
            state.state = AppState.State.NON;
            state.appPackage = pkg;
            AppStateEvent event = new AppStateEvent();
            event.code = AppStateEvent.EventCode.INSTALLED;
            AppStateRegistry.this.update(pkg.info.packageName, event, state);
        }

        @Override
        public void onPackageRemoved(String packageName) {
            AppState state = AppStateRegistry.this.getState(packageName);
            // The entry is kept, not removed, and only its installed flag changes.
            state.installed = false;
            AppStateEvent event = new AppStateEvent();
            event.code = AppStateEvent.EventCode.UNINSTALLED;
            AppStateRegistry.this.update(packageName, event, state);
        }

        @Override
        public void onPackagesAdded(List<AppPackage> pkgList) {
            // There is no null check here. The constructor passes getPackages, which returns a new
            // list.
            for(AppPackage pkg : pkgList){
                AppState state = AppStateRegistry.this.getState(pkg.info.packageName);
                state.installed = true;
                state.state = AppState.State.NON;
                state.appPackage = pkg;
                AppStateEvent event = new AppStateEvent();
                event.code = AppStateEvent.EventCode.INSTALLED;
                AppStateRegistry.this.update(pkg.info.packageName, event, state);
            }
        }
    };

    private AppStateRegistry(){
        AppPackageMonitor.getInstance().addListener(packageListener);
        // If this call creates the monitor, its asynchronous scan has not finished and the map is
        // empty, so states are filled later by onPackagesScanned.
        packageListener.onPackagesAdded(AppPackageMonitor.getInstance().getPackages());
    }

    public static AppStateRegistry getInstance(){
        if(instance == null)instance = new AppStateRegistry();
        return instance;
    }

    /**
     * The package-specific group and the global group are posted as separate runnables, so the
     * package listeners run first on the main thread.
     */
    private void dispatch(final String packageName, final AppStateEvent event, final AppState state) {
        //分发给指定listeners
        List<AppStateListener> tmp = listeners.get(packageName);
        if (tmp != null && !tmp.isEmpty()) {
            notifyListeners(tmp, packageName, event, state);
        }
        //分发给all
        List<AppStateListener> allTmp = listeners.get("all");
        if (allTmp == null || allTmp.isEmpty()) {
            return;
        }
        notifyListeners(allTmp, packageName, event, state);
    }

    private void notifyListeners(final List<AppStateListener> listeners, final String packageName, final AppStateEvent event, final AppState state) {
        // The same mutable state object is passed, so listeners see its fields as they are when
        // the runnable runs, not as they were when update was called.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Tracking.log(TrackType.EVENT, "notifyAppListener:" + listeners + " package:" + packageName + " event:" + event.code + " state:" + state.state + " progress:" + state.progress.percent);
                for (AppStateListener listener : listeners) {
                    listener.onStateChanged(packageName, event, state);
                }
            }
        });
    }

    public void addListener(String packageName, AppStateListener listener) {
        // Calls with an empty package name or a null listener are ignored, and duplicates within
        // one list are skipped below.
        if(TextUtils.isEmpty(packageName) || listener == null)return;
        List<AppStateListener> tmp = listeners.get(packageName);
        if(tmp == null) {
            tmp = new CopyOnWriteArrayList<AppStateListener>();
            listeners.put(packageName, tmp);
        }

        if(!tmp.contains(listener)) {
            tmp.add(listener);
        }
    }

    public void addGlobalListener(AppStateListener listener) {
        List<AppStateListener> tmp = listeners.get("all");
        if(tmp == null) {
            tmp = new CopyOnWriteArrayList<AppStateListener>();
            listeners.put("all", tmp);
        }

        if(!tmp.contains(listener)) {
            tmp.add(listener);
        }
    }

    public AppState getState(String packageName) {
        AppState tmp = states.get(packageName);
        // The returned object is not stored. Changes to a new state are lost unless it is passed
        // to update.
        return tmp == null ? new AppState() : tmp;
    }

    public Collection<AppState> getAllStates(){
        // Returns a live view of the map values, not a copy.
        return states.values();
    }

    public boolean isReady() {
        return ready;
    }

    public void removeListener(AppStateListener listener){
        // Removes the listener from every list, including the global "all" list.
        for(List<AppStateListener> tmp : listeners.values()) {
            tmp.remove(listener);
        }
    }

    public void clearListeners(String packageName){
        List<AppStateListener> tmp = listeners.get(packageName);
        // Empties the list but keeps it in the map.
        if(tmp != null){
            tmp.clear();
        }
    }

    /**
     * Stores first, so listeners and any getAllStates check made from them include this state.
     */
    public void update(final String packageName, final AppStateEvent event, final AppState state){
        states.put(packageName, state);
        dispatch(packageName, event, state);
    }
}
