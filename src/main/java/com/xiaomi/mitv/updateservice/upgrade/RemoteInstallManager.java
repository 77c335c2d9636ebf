/*
 * Lets a remote client ask for a silent install of a package and get status updates through a
 * binder callback. installFromOtherStore builds a prefixed install key. registerInstall records
 * which package that key stands for and reuses or creates one listener per (callback, key) pair.
 * startInstall registers that listener with AppStateRegistry and starts the silent install. The
 * listener turns registry events into UpgradeStatus messages for the client, and terminal events
 * unregister it. The three maps are shared state guarded by the class lock, and reset empties all
 * of them.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.appmodel.appinstall.AppInstaller;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * facilitates the remote upgrade logic
 */
public class RemoteInstallManager {
    /**
     * Lazily created singleton.
     */
    private static RemoteInstallManager instance;
    /**
     * One wrapper per client callback and install key.
     */
    private HashMap<Pair<IRemoteUpgradeCallback, String>, AppStateListener> callbackWrappers = new HashMap<>();
    /**
     * Install key to package name, for example "otherstore-com.foo" to "com.foo"; the package is
     * what the client receives in onUpgradeResult.
     */
    private HashMap<String, String> keyToPackage = new HashMap<>();
    /**
     * Despite the name, this is keyed by install key and holds every listener this manager
     * registered with AppStateRegistry, so reset knows which keys to clear.
     */
    private HashMap<String, List<AppStateListener>> listenersByPackage = new HashMap<>();

    private RemoteInstallManager() {

    }

    /**
     * Creation is guarded by the synchronized ensureInstance, so concurrent first calls still
     * produce a single instance.
     */
    public static RemoteInstallManager getInstance() {
        ensureInstance();
        return instance;
    }

    private static synchronized void ensureInstance() {
        if (instance == null) {
            instance = new RemoteInstallManager();
        }
    }

    /**
     * An empty key or a null callback is only logged. After reset, the key lookup returns null and
     * the client receives a null package. Any exception from the binder call is logged and
     * swallowed, so a dead client cannot break event dispatch to other listeners.
     */
    private void notifyClient(String appKey, IRemoteUpgradeCallback callback, UpgradeStatus status) {
        if (TextUtils.isEmpty(appKey) || callback == null) {
            Tracking.log(TrackType.EVENT, appKey + " has no callback.");
        } else {
            try {
                callback.onUpgradeResult(keyToPackage.get(appKey), status);
            } catch (RemoteException e) {
                Tracking.log(TrackType.ERROR, "notifyRemoteClient RemoteException : " + e.getMessage());
            } catch (Exception e) {
                Tracking.log(TrackType.ERROR, "notifyRemoteClient exception : " + e.getMessage());
            }
        }
    }

    /**
     * Builds the per-key list on first use, then registers with the registry outside the lock.
     * Nothing here prevents adding the same listener twice, which is why startInstall removes it
     * first.
     */
    private void addListener(String key, AppStateListener listener) {
        if (!TextUtils.isEmpty(key)) {
            synchronized (RemoteInstallManager.class) {
                List<AppStateListener> listeners = listenersByPackage.get(key);
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                listeners.add(listener);
                listenersByPackage.put(key, listeners);
            }

            AppStateRegistry.getInstance().addListener(key, listener);
        }
    }

    /**
     * The listener is unregistered from the registry only if this manager's list holds it. An
     * emptied list stays in the map until reset.
     */
    private void removeListener(String key, AppStateListener listener) {
        if (!TextUtils.isEmpty(key)) {
            synchronized (RemoteInstallManager.class) {
                List<AppStateListener> listeners = listenersByPackage.get(key);
                if (listeners == null) {
                    return;
                }

                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                    AppStateRegistry.getInstance().removeListener(listener);
                }
            }
        }
    }


    private void notifyStatus(String key, IRemoteUpgradeCallback callback, int eventType) {
        UpgradeStatus status = new UpgradeStatus();
        status.setEventType(eventType);
        notifyClient(key, callback, status);
    }

    private void notifyProgress(String key, IRemoteUpgradeCallback callback, int eventType, AppState.Progress progress) {
        UpgradeStatus status = new UpgradeStatus();
        status.setEventType(eventType);
        status.setProgress((int) progress.downloaded);
        status.setTotal((int) progress.total);
        notifyClient(key, callback, status);
    }

    /**
     * Used for terminal events. After the client is told, the wrapper is dropped, so the next
     * install for the same callback and key builds a fresh listener. The class lock is reentrant,
     * so the nested lock in removeListener does not block.
     */
    private void notifyFailure(String key, IRemoteUpgradeCallback callback, int eventType, AppStateEvent.ErrorCode error) {
        UpgradeStatus status = new UpgradeStatus();
        status.setEventType(eventType);
        // only the failure event (7) carries an error code
        if (eventType == 7) {
            status.setErrorCode(ErrorCodeMapper.toCode(error));
        }
        notifyClient(key, callback, status);
        synchronized (RemoteInstallManager.class) {
            AppStateListener cb = callbackWrappers.get(Pair.create(callback, key));
            removeListener(key, cb);
            callbackWrappers.remove(Pair.create(callback, key));
        }
    }

    /**
     * Pair equality compares both elements. Calling installFromOtherStore twice with the same
     * callback object and package therefore reuses one wrapper.
     */
    private void registerInstall(String packageName, String key, IRemoteUpgradeCallback callback) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(key)) {
            return;
        }

        AppStateListener cb;
        synchronized (RemoteInstallManager.class) {
            keyToPackage.put(key, packageName);
            cb = callbackWrappers.get(Pair.create(callback, key));
            if (cb == null) {
                cb = new AppStateListener(key, callback);
                callbackWrappers.put(Pair.create(callback, key), cb);
            }
        }

        startInstall(key, cb);
    }

    /**
     * Removing before adding leaves a reused wrapper registered exactly once. The install key, not
     * the bare package name, identifies the app to the installer.
     */
    private void startInstall(String key, AppStateListener listener) {
        //register listener
        removeListener(key, listener);
        addListener(key, listener);
        //install
        AppInstaller.getInstance().installSilently(key, false, false, "remoteInstall");
    }


    /**
     * A null callback or package returns with no message to the client. For example, "com.foo"
     * becomes the key "otherstore-com.foo". An empty package name passes this check but is dropped
     * by registerInstall.
     */
    public void installFromOtherStore(String packageName, IRemoteUpgradeCallback callback) {
        if (callback == null || packageName == null) {
            return;
        }

        registerInstall(packageName, "otherstore-" + packageName, callback);
    }

    /**
     * Calls clearListeners for each key this manager tracked, then forgets all keys and wrappers.
     * Clients with installs still running get no further updates.
     */
    public void reset() {
        Tracking.log(TrackType.EVENT, "reset");
        synchronized (RemoteInstallManager.class) {
            callbackWrappers.clear();
            keyToPackage.clear();

            Set<String> keys = listenersByPackage.keySet();
            for (String key : keys) {
                AppStateRegistry.getInstance().clearListeners(key);
            }
            listenersByPackage.clear();
        }
    }

    /**
     * Bound to one install key and one client callback. The field named packageName holds the
     * install key.
     */
    private class AppStateListener implements AppStateRegistry.AppStateListener {
        private IRemoteUpgradeCallback callback;
        private String packageName;

        public AppStateListener(String key, IRemoteUpgradeCallback cb) {
            packageName = key;
            callback = cb;
        }

        @Override
        public void onStateChanged(String key, AppStateEvent event, AppState state) {
            Tracking.log(TrackType.EVENT, "onAppStateChanged eventCode = " + event.code);
            // The registry may deliver events for other keys to this listener; those events are
            // ignored.
            if (!TextUtils.equals(packageName, key)) {
                return;
            }

            // event types sent to the client: 1 downloading, 3 progress, 6 installing, 7 failed, 8 installed
            switch (event.code) {
                case INSTALL:
                    notifyStatus(key, callback, 6);
                    break;
                case INSTALL_FAILED:
                    notifyFailure(key, callback, 7, event.error);
                    break;
                case INSTALLED:
                case OTHER_INSTALLED:
                    notifyFailure(key, callback, 8, event.error);
                    break;
                case DOWNLOAD:
                    notifyStatus(key, callback, 1);
                    break;
                case DOWNLOAD_PROGRESS:
                    notifyProgress(key, callback, 3, state.progress);
                    break;
                case DOWNLOAD_FAILED:
                    notifyFailure(key, callback, 7, event.error);
                    break;
            }
        }
    }

}
