/*
 * Runs three jobs driven by AlarmManager broadcasts, with scheduleAll arming the first alarms and
 * each handler doing its work on an RxJava io thread. Device fetches a device status and stores
 * its two interval values in the "setting" preferences. Home and Hourly each re-arm their own
 * alarm with a randomized delay derived from those stored intervals and then ask DeployManager for
 * a deploy. Every job stamps its last run time in the same preferences and skips its work inside a
 * cooldown window, and Home and Hourly skip the deploy on an unprovisioned device.
 */
package com.xiaomi.mitv.updateservice.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.system.PowerSaveConfig;
import com.xiaomi.mitv.updateservice.util.AppContext;
import com.xiaomi.mitv.updateservice.deploy.DeployManager;
import com.xiaomi.mitv.updateservice.retroapi.ApiServiceProvider;
import com.xiaomi.mitv.updateservice.retroapi.RxResultHelper;
import com.xiaomi.mitv.updateservice.retroapi.model.device.UserStatus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.Random;

public class ScheduleMgr {
    /**
     * 72 hours in milliseconds; once a status is saved, Device work is skipped for half of it, 36
     * hours, after each run.
     */
    private static long deviceInterval = 72 * 3600 * 1000;
    /**
     * Fallback third_interval in seconds (7320); it also fixes the Hourly cooldown at half,
     * 3,660,000 ms or 61 minutes.
     */
    private static int defaultHourlyInterval = 122 * 60; // per 2 hours
    /**
     * Fallback home_interval in seconds (1800); the Home cooldown is half of it, 15 minutes.
     */
    private static int defaultHomeInterval = 30 * 60;
    /**
     * Shared generator for the random part of the Home and Hourly delays.
     */
    private static Random random = new Random();

    /**
     * Only logs a tracking event; it does not call scheduleAll or arm any alarm.
     */
    public static class BootComplete extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Tracking.log(TrackType.EVENT, "BootComplete");
        }
    }

    /**
     * Like BootComplete, only records a tracking event.
     */
    public static class MyPackageReplaced extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            Tracking.log(TrackType.EVENT, "MyPackageReplaced");
        }
    }

    public static class Device extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // onReceive returns at once; the preference reads and the status request run on an io
            // thread.
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                    // Work runs when no status has been saved yet or the last run is at least 36
                    // hours old. The timestamp is saved before the request, so a failed request
                    // leaves deviceStatus false and the next broadcast retries straight away. In
                    // this class scheduleDevice is called only from scheduleAll, so this receiver
                    // does not re-arm itself.
                    if (!isDeviceStatusSaved() || !isDeviceCoolDown()) {
                        saveLastDevice();
                        Tracking.log(TrackType.EVENT, "FiredDevice");
                        requestDeviceStatus();
                    }
                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    public static class Hourly extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                    // Read before saveLastHourly, so it reflects the previous run.
                    boolean coolDown = isHourlyCoolDown();
                    Map<String, String> params = Tracking.newParams();
                    params.put("hourlyCoolDown", "" + coolDown);
                    Tracking.logWithParams(TrackType.EVENT, "FiredHourly", params);

                    // third_interval is stored in seconds by saveDeviceStatus; dividing by 60
                    // gives whole minutes. Example: the default 7320 gives 122, so the next delay
                    // is 15 to 136 minutes, or 30 to 151 in power-save mode.
                    int apiInterval = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("third_interval", defaultHourlyInterval) / 60;
                    int powerSaveRandom = 15;
                    // The apiInterval > 0 guard matters because Random.nextInt throws for a bound
                    // of 0 or less, which a stored value under 60 or a negative one would give;
                    // then only the 15 or 30 minute base remains.
                    int itvlInteger = (apiInterval > 0 ? random.nextInt(apiInterval) : 0) + (PowerSaveConfig.savePower ? powerSaveRandom * 2 : powerSaveRandom);
                    Log.d("jy", "hour itvlInteger : " + itvlInteger);
                    // Re-arming comes before the cooldown check so the alarm chain continues even
                    // when this run does nothing; 60000L keeps the multiplication in long.
                    scheduleHourly(itvlInteger * 60000L);
                    if (coolDown) {
                        emitter.onComplete();
                        return;
                    }

                    // Stamped before the deploy so any broadcast in the next 61 minutes skips it.
                    saveLastHourly();
                    // The timestamp is saved even when unprovisioned, so such a device waits a
                    // full cooldown before the next check.
                    if (isDeviceProvisioned(AppContext.getAppContext())) {
                        DeployManager.getInstance().triggerAppDeploys();
                    }
                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    public static class Home extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Observable.create(new ObservableOnSubscribe<Void>() {
                @Override
                public void subscribe(ObservableEmitter<Void> emitter) throws Exception {
                    // Same flow as Hourly, using home_interval and the 15-minute cooldown.
                    boolean coolDown = isHomeCoolDown();
                    Map<String, String> params = Tracking.newParams();
                    params.put("homeCoolDown", "" + coolDown);
                    Tracking.logWithParams(TrackType.EVENT, "FiredHome", params);

                    // Example: the default 1800 seconds gives 30, so the next Home alarm is 15 to
                    // 44 minutes away, or 30 to 59 in power-save mode.
                    int apiInterval = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("home_interval", defaultHomeInterval) / 60;
                    int powerSaveRandom = 15;
                    int itvlInteger = (apiInterval > 0 ? random.nextInt(apiInterval) : 0) + (PowerSaveConfig.savePower ? powerSaveRandom * 2 : powerSaveRandom);
                    Log.d("jy", "home itvlInteger : " + itvlInteger);
                    scheduleHome(itvlInteger * 60000L);
                    if (coolDown) {
                        emitter.onComplete();
                        return;
                    }

                    saveLastHome();
                    if (isDeviceProvisioned(AppContext.getAppContext())) {
                        DeployManager.getInstance().triggerHomeDeploy();
                    }
                    emitter.onComplete();
                }
            })
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    /**
     * Arms Device after 240,000 ms and Home and Hourly after 250,000 ms (4 minutes 10 seconds), so
     * Device fires first.
     */
    public static void scheduleAll() {
        scheduleDevice(4*60*1000);
        scheduleHome(4*60*1000+10*1000);
        scheduleHourly(4*60*1000+10*1000);
    }

    /**
     * All three schedule methods use request code 0 but target different receiver classes, so
     * their PendingIntents are distinct and cancelling one leaves the others. Before KitKat set is
     * exact; from KitKat set may be deferred, hence setExact. ELAPSED_REALTIME counts from boot
     * and does not wake a sleeping device.
     */
    private static void scheduleDevice(long millis) {
        Context context = AppContext.getAppContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0
                , new Intent(context, Device.class), PendingIntent.FLAG_CANCEL_CURRENT);
        // Cancelling first leaves at most one pending alarm for this receiver.
        am.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, pendingIntent);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, pendingIntent);
        }
    }

    /**
     * Same as scheduleDevice, aimed at Home; any pending Home alarm is replaced.
     */
    private static void scheduleHome(long millis) {
        Context context = AppContext.getAppContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0
                , new Intent(context, Home.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, pendingIntent);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + millis, pendingIntent);
        }
    }

    /**
     * Unlike Device and Home, uses ELAPSED_REALTIME_WAKEUP, so this alarm wakes the device when it
     * fires.
     */
    private static void scheduleHourly(long millis) {
        Context context = AppContext.getAppContext();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0
                , new Intent(context, Hourly.class), PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, pendingIntent);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + millis, pendingIntent);
        }
    }

    /**
     * True once saveDeviceStatus has stored a response; false on a fresh install.
     */
    private static boolean isDeviceStatusSaved() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        return sp.getBoolean("deviceStatus", false);
    }

    /**
     * With no stored time lastDevice is 0, the difference is huge and this returns false.
     */
    private static boolean isDeviceCoolDown() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        long lastDevice = sp.getLong("lastDevice", 0);
        // The window is deviceInterval/2 = 129,600,000 ms, or 36 hours.
        return System.currentTimeMillis() - lastDevice < deviceInterval/2;
    }

    /**
     * Reads the global DEVICE_PROVISIONED setting; a missing value counts as not provisioned.
     */
    private static boolean isDeviceProvisioned(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) == 1;
    }

    private static boolean isHomeCoolDown() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        long lastHome = sp.getLong("lastHome", 0);
        // Uses the fixed default, not the stored home_interval: 1800*1000/2 = 900,000 ms. Example:
        // a last run 10 minutes ago gives 600,000 < 900,000, so still cooling down.
        return System.currentTimeMillis() - lastHome < defaultHomeInterval*1000/2;
    }

    private static boolean isHourlyCoolDown() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        long lastHourly = sp.getLong("lastHourly", 0);
        // 7320*1000/2 = 3,660,000 ms, computed in int without overflow; the stored third_interval
        // does not affect it.
        return System.currentTimeMillis() - lastHourly < defaultHourlyInterval*1000/2;
    }

    private static void saveLastDevice() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastDevice", System.currentTimeMillis());
        // apply writes to disk in the background; the new value is visible in memory to the next
        // read.
        editor.apply();
    }

    /**
     * Marks the status as saved and stores both intervals in seconds for Home and Hourly; a zero
     * in the response is stored as 0, which drops the random part of the delay.
     */
    private static void saveDeviceStatus(UserStatus deviceStatus) {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("deviceStatus", true);
        editor.putInt("home_interval", deviceStatus.home_apk_update_time);
        editor.putInt("third_interval", deviceStatus.third_apk_update_time);
        editor.apply();
    }

    private static void saveLastHome() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastHome", System.currentTimeMillis());
        editor.apply();
    }

    private static void saveLastHourly() {
        SharedPreferences sp = AppContext.getAppContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("lastHourly", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * onNext stores the result, while onError only logs and leaves deviceStatus unchanged, so
     * Device retries on its next broadcast.
     */
    private static void requestDeviceStatus() {
        ApiServiceProvider.getApiService().getDeviceStatus()
                .compose(RxResultHelper.resultTransformer())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<UserStatus>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(UserStatus deviceStatus) {
                        Tracking.log(TrackType.EVENT, "home update : " + deviceStatus.home_apk_update_time + ", third update : " + deviceStatus.third_apk_update_time);
                        saveDeviceStatus(deviceStatus);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Tracking.log(TrackType.ERROR, "device status fail, error = " + e.getMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
