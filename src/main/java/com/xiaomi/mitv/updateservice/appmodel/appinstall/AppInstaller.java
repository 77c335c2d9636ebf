/*
 * Decides whether an install request goes to AppInstallExecutor. A package whose registry state is
 * NON gets a new InstallTask, with its installed flag used as the upgrade mark. Any other state
 * only re-sends a DOWNLOAD event with the current state, so callers see that the request is
 * already under way. The two install methods differ in whether apk information is supplied up
 * front. uninstallSilently bypasses the executor and calls the installer directly.
 */
package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.util.AppContext;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;

import installer.PackageInstallHelper;

import java.util.Map;

/**
 * 安装请求的入口，状态允许时把请求交给{@link AppInstallExecutor}执行。
 * 通过{@link #getInstance()}获得{@code AppInstaller}对象。
 */
public class AppInstaller {
    /**
     * Created lazily by getInstance on first use.
     */
    private static AppInstaller instance;

    /**
     * 使用给定的apk信息下载并安装App。
     *
     * @param packageName 待安装App的包名
     * @param apkInfo     下载安装包需要使用的实体类
     * @param silent      一种标记位，标记行为是否是静默安装
     * @param from        源
     */
    public void installWithApkInfo(String packageName, ApkInfo apkInfo, boolean silent, String from) {
        AppState appState = AppStateRegistry.getInstance().getState(packageName);
        if (appState == null || appState.state == AppState.State.NON) {
            // This constructor sets sysApp to true whatever the caller passes, so the executor
            // never logs app_new_installed for these tasks.
            InstallTask task = new InstallTask(packageName, apkInfo, silent, appState.installed, from);
            AppInstallExecutor.getInstance().enqueue(task);
        } else {
            AppStateEvent event = new AppStateEvent();
            event.code = AppStateEvent.EventCode.DOWNLOAD;
            // The state is passed back unchanged; only the listeners are notified.
            AppStateRegistry.getInstance().update(packageName, event, appState);
        }
    }

    /**
     * 按包名安装一个APP，apk信息在安装流程中获取。
     *
     * @param packageName 待安装APP的包名
     * @param silent      标记位，标记是否是静默安装
     * @param sysApp      标记位，标记是否是系统级应用
     * @param from        源
     */
    public void installSilently(String packageName, boolean silent, boolean sysApp, String from) {
        AppState appState = AppStateRegistry.getInstance().getState(packageName);
        if (appState.state == AppState.State.NON) {
            InstallTask task = new InstallTask(packageName, silent, sysApp, appState.installed, from);
            AppInstallExecutor.getInstance().enqueue(task);
        } else {
            AppStateEvent event = new AppStateEvent();
            event.code = AppStateEvent.EventCode.DOWNLOAD;
            AppStateRegistry.getInstance().update(packageName, event, appState);
        }
    }

    public void uninstallSilently(String packageName) {
        Map<String, String> params = Tracking.newParams();
        params.put("name", packageName);
        Tracking.logWithParams(TrackType.STAT, "silence_uninstall", params);
        // No callback is passed, so the uninstall result is not reported anywhere here.
        PackageInstallHelper.uninstall(AppContext.getAppContext(), packageName, null);
    }

    private AppInstaller() {
    }

    public static AppInstaller getInstance() {
        if (instance == null) {
            instance = new AppInstaller();
        }
        return instance;
    }
}
