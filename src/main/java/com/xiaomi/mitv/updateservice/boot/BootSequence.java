/*
 * Runs startup in two stages: a basic stage that sets up tracking according to the privacy
 * setting, then, about four seconds later, an extra stage that schedules all jobs and calls
 * LifeKeeper.getInstance(). Each stage is an Observable built once and cached in a static field,
 * and its work runs on each subscription, not at creation. start() chains the stages so the extra
 * stage runs only after the basic one completes, and reports the outcome as a tracking event.
 */
package com.xiaomi.mitv.updateservice.boot;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.mitv.updateservice.applife.LifeKeeper;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.FirebaseTracker;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.device.PrivacySettings;
import com.xiaomi.mitv.updateservice.profiling.Profiler;
import com.xiaomi.mitv.updateservice.schedule.ScheduleMgr;
import com.xiaomi.mitv.updateservice.util.AppContext;
import com.xiaomi.mitv.updateservice.util.AppUtil;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.util.concurrent.TimeUnit;

public class BootSequence {
    /**
     * Caches the recipe, not the result: subscribing again reruns the basic stage, including
     * registering another content observer.
     */
    private static Observable<Void> basicBoot;
    private static Observable<Void> extraBoot;

    public static Observable<Void> getBasicBoot() {
        if (basicBoot == null) {
            basicBoot = Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                    Profiler.logStep("boot_basic_start");

                    final Context context = AppContext.getAppContext();
                    // Tracking starts immediately only for the common package or when individual
                    // privacy is already enabled. Otherwise it follows the setting's changes.
                    if(AppUtil.isCommonPackage() || PrivacySettings.isIndividualPrivacyEnabled(context)) {
                        FirebaseTracker.initialize();
                    }
                    if(!AppUtil.isCommonPackage()) {
                        // The observer is never unregistered. Each change where the flag reads
                        // enabled calls initialize() again; disabled stops the uploads.
                        context.getContentResolver().registerContentObserver(
                                Settings.Global.getUriFor("individual_privacy_enabled"),
                                true,
                                new ContentObserver(new Handler()){
                                    @Override
                                    public void onChange(boolean selfChange) {
                                        super.onChange(selfChange);
                                        Log.d("yjn", "" + PrivacySettings.isIndividualPrivacyEnabled(context));
                                        if(PrivacySettings.isIndividualPrivacyEnabled(context)) {
                                            // initialize tracking once individual privacy is turned on
                                            FirebaseTracker.initialize();
                                        } else {
                                            FirebaseTracker.disable();
                                        }
                                    }
                                });
                    }
                    Profiler.logStep("boot_basic_end");
                    // Completion is the only signal; the stream is typed Void and emits no items.
                    emitter.onComplete();
                }
            });
        }
        return basicBoot;
    }

    public static Observable<Void> getExtraBoot() {
        if (extraBoot == null) {
            extraBoot = Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                    Profiler.logStep("boot_extra_start");
                    ScheduleMgr.scheduleAll();
                    // Called only for its side effect; the returned instance is discarded.
                    LifeKeeper.getInstance();
                    Profiler.logStep("boot_extra_end");
                    emitter.onComplete();
                }
            });
        }
        return extraBoot;
    }

    public static void start() {
        // The basic stage runs synchronously on the calling thread as soon as this subscribes.
        getBasicBoot()
                .delay(4000, TimeUnit.MILLISECONDS)
                .concatWith(getExtraBoot())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Void v) {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failure in either stage ends here, and boot_complete is not logged.
                        Profiler.logStep("boot_error");
                        Tracking.log(TrackType.EVENT, "boot_error");
                    }

                    @Override
                    public void onComplete() {
                        Profiler.logStep("boot_complete");
                        Tracking.log(TrackType.EVENT, "boot_complete");
                    }
                });
    }
}
