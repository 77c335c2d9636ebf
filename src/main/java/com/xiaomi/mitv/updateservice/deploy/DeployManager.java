/*
 * Fetches the app and home deploy lists from the update server and acts on each entry: install or
 * upgrade through AppInstaller, uninstall, or download only. Both triggers share applyDeploys,
 * which unwraps the reply with RxResultHelper on an io thread and logs any failure through
 * Tracking with the trigger's name. Entries flagged popup are held back while the agree_preinstall
 * preference is false, and TipActivity is started once if any were held. applyDeploy compares the
 * installed version code with the deploy's version to decide whether to install.
 */
package com.xiaomi.mitv.updateservice.deploy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.xiaomi.mitv.updateservice.appmodel.PackageUtils;
import com.xiaomi.mitv.updateservice.appmodel.appinstall.AppInstaller;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.retroapi.ApiServiceProvider;
import com.xiaomi.mitv.updateservice.retroapi.RxResultHelper;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;
import com.xiaomi.mitv.updateservice.retroapi.model.deploy.AppDeploy;
import com.xiaomi.mitv.updateservice.ui.TipActivity;
import com.xiaomi.mitv.updateservice.util.AppContext;

import download.engine.core.DownloadPaths;
import download.engine.core.Downloader;
import download.engine.core.model.DownloadStatus;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

import java.util.List;

/**
 * Applies the server's app deploys: installs, upgrades, uninstalls and downloads. Deploys marked
 * popup wait for the user's OK on {@link TipActivity}.
 */
public class DeployManager {
    /**
     * Single shared instance, created by getInstance on first use.
     */
    private static DeployManager instance;

    private DeployManager() {
    }

    public static DeployManager getInstance() {
        if (instance == null) {
            instance = new DeployManager();
        }
        return instance;
    }

    public void triggerAppDeploys() {
        applyDeploys(ApiServiceProvider.getApiService().getAppDeploys(), "appDeploy");
    }

    public void triggerHomeDeploy() {
        applyDeploys(ApiServiceProvider.getApiService().getHomeDeploys(), "homeDeploy");
    }

    /**
     * from names the trigger in error logs and is passed on to the installer; the subscription
     * runs on Schedulers.io with no observeOn, so the consumer runs off the main thread.
     */
    private void applyDeploys(Observable<Response<List<AppDeploy>>> request, final String from) {
        request.compose(RxResultHelper.<List<AppDeploy>>resultTransformer())
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<List<AppDeploy>>() {
                    @Override
                    public void accept(List<AppDeploy> deploys) {
                        boolean needConsent = false;
                        // Consent is read once per reply, so every entry in this batch is judged
                        // against the same value.
                        boolean agreed = AppContext.getPrefs().getBoolean("agree_preinstall", false);
                        for (AppDeploy deploy : deploys) {
                            // Held popup entries are not queued; they are applied only by a later
                            // fetch made after consent is given.
                            if (deploy.popup && !agreed) {
                                needConsent = true;
                            } else {
                                applyDeploy(deploy, from);
                            }
                        }
                        // One TipActivity start for the whole list, however many entries were
                        // held; NEW_TASK is needed because the application context is not an
                        // Activity.
                        if (needConsent) {
                            Context context = AppContext.getAppContext();
                            context.startActivity(new Intent(context, TipActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Tracking.log(TrackType.ERROR, from + " fail, error = " + e.getMessage());
                    }
                });
    }

    private void applyDeploy(AppDeploy deploy, String from) {
        PackageInfo installed = PackageUtils.getInstalledInfo(AppContext.getAppContext(), deploy.package_name);
        // Types not listed here match no case and are ignored.
        switch (deploy.type) {
            case AppDeploy.UPGRADE_INSTALL:
            case AppDeploy.UPGRADE_ONLY:
                // With no installed copy only UPGRADE_INSTALL installs; with one, it installs when
                // the deploy is newer, or older with allow_downgrade set, and equal versions never
                // install. Example: installed 5, deploy 7 installs; installed 7, deploy 5 installs
                // only with allow_downgrade.
                boolean install = installed == null
                        ? deploy.type == AppDeploy.UPGRADE_INSTALL
                        : installed.versionCode < deploy.version || (deploy.allow_downgrade && installed.versionCode > deploy.version);
                if (install) {
                    // Copies the download fields into the ApkInfo form that installWithApkInfo
                    // takes, with diff_files carried along for patch installs.
                    ApkInfo apkInfo = new ApkInfo();
                    apkInfo.url = deploy.url;
                    apkInfo.md5 = deploy.md5;
                    apkInfo.diff_files = deploy.diff_files;
                    AppInstaller.getInstance().installWithApkInfo(deploy.package_name, apkInfo, deploy.skip_foreground, from);
                }
                break;
            case AppDeploy.UNINSTALL:
                // Uninstall is skipped when the package is absent.
                if (installed != null) {
                    AppInstaller.getInstance().uninstallSilently(deploy.package_name);
                }
                break;
            case AppDeploy.DOWNLOAD_ONLY:
                // Saves the APK in the download directory under a name derived from the package
                // name; progress statuses are ignored and only failures are logged.
                Downloader.getInstance(AppContext.getAppContext())
                        .download(deploy.url, DownloadPaths.getInstance().getFileName(deploy.package_name), DownloadPaths.getInstance().getDownloadDir())
                        .subscribe(new Consumer<DownloadStatus>() {
                            @Override
                            public void accept(DownloadStatus status) {
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) {
                                Tracking.log(TrackType.ERROR, "deploy download fail, error = " + e.getMessage());
                            }
                        });
                break;
        }
    }
}
