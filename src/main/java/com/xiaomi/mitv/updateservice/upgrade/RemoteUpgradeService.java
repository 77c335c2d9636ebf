/*
 * Bound service exposing IRemoteUpgrade. Its binder answers state queries from AppStateRegistry
 * and passes upgrade requests, with their callback, to RemoteInstallManager. State codes are -1
 * for a registry not yet ready, 0 for an app neither tracked nor installed, and 1 to 4 from the
 * tracked and installed checks. Unbinding resets RemoteInstallManager.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

public class RemoteUpgradeService extends Service {

    private class UpgradeBinder extends IRemoteUpgrade.RemoteUpgradeStub {
        private boolean isUpgradable(AppState appState, int newVersion) {
            // The && stops before appPackage when the app is not installed. Example: installed
            // versionCode 10 with newVersion 12 is upgradable, giving 3; newVersion 10 gives 2.
            return appState.installed && appState.appPackage.info.versionCode < newVersion;
        }

        private boolean hasAppState(AppState appState) {
            return appState.state != AppState.State.NON;
        }

        @Override
        public int getUpgradeState(String appName, String packageName, int newVersion) {
            // -1 tells the caller the registry cannot be queried yet.
            if (!AppStateRegistry.getInstance().isReady()) {
                return -1;
            }

            // Stays 0 when the app is neither tracked nor installed.
            int responseState = 0;
            AppState appState = AppStateRegistry.getInstance().getState(packageName);
            if (hasAppState(appState)) {
                // tracked by the store: 4 when installed, 1 otherwise
                responseState = appState.installed ? 4 : 1;
            } else if (appState.installed) {
                // installed but not tracked: 3 when the given version is newer, 2 otherwise
                responseState = isUpgradable(appState, newVersion) ? 3 : 2;
            }
            return responseState;
        }

        @Override
        public void processAppUpgrade(String appLink, IRemoteUpgradeCallback cb) {
            // Null arguments return without ever invoking the callback.
            if (cb == null || appLink == null) {
                return;
            }

            Tracking.log(TrackType.EVENT, "processAppUpgrade appUrl: " + appLink + ", cb: " + cb );

            RemoteInstallManager.getInstance().installFromOtherStore(appLink, cb);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Tracking.log(TrackType.EVENT, "RemoteUpgradeService onBind");
        // Android normally calls onBind once per distinct Intent and reuses the returned binder
        // for later clients.
        return new UpgradeBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Tracking.log(TrackType.EVENT, "RemoteUpgradeService onUnbind");
        // onUnbind runs once every client has unbound, so the reset happens only when no client
        // remains bound.
        RemoteInstallManager.getInstance().reset();
        return super.onUnbind(intent);
    }
}
