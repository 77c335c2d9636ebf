/*
 * Keeps an in-memory map from package name to AppPackage for the installed packages and reports
 * changes to registered PackageListeners. Creating the instance through getInstance starts an
 * asynchronous scan of all installed packages. It also registers one receiver for package
 * add/remove broadcasts and external-storage availability broadcasts. The scan fills the map on
 * the main thread and then reports the whole list as scanned. Each later broadcast updates the map
 * before notifying listeners, where replacing installs are reported as updates and replacing
 * removals are ignored.
 */
package com.xiaomi.mitv.updateservice.appmodel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.util.AppContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppPackageMonitor {
    private static AppPackageMonitor instance;
    //key为packageName
    private final ConcurrentHashMap<String, AppPackage> packages = new ConcurrentHashMap<String, AppPackage>();
    private PackageManager packageManager;
    /**
     * Listeners are called in registration order, and addListener skips one that is already
     * present.
     */
    private List<PackageListener> listeners = new ArrayList<PackageListener>();

    /**
     * Set after the first scan completes; after that, scan only invokes its callback instead of
     * rescanning.
     */
    private volatile boolean scanned = false;

    public interface ScanCallback{
        void onScanned();
    }

    public interface PackageListener{
        void onPackagesScanned(List<AppPackage> packages);
        void onPackageUpdated(AppPackage pkg);
        void onPackageRemoved(String packageName);
        void onPackagesAdded(List<AppPackage> pkg);
    }

    private AppPackageMonitor(){
        packageManager = AppContext.getAppContext().getPackageManager();
        registerReceivers();
    }

    /**
     * The first call builds the monitor, which also starts the scan and registers the receivers.
     */
    public static AppPackageMonitor getInstance(){
        if(instance == null)instance = new AppPackageMonitor();
        return instance;
    }

    /**
     * Each call returns a new AppPackage, so the map entry and the object handed to listeners in
     * the receiver are separate instances wrapping the same PackageInfo.
     */
    private AppPackage toAppPackage(PackageInfo info){
        AppPackage pkg = new AppPackage();
        pkg.info = info;
        PackageUtils.isThirdParty(info);
        PackageUtils.isLaunchable(info);
        return pkg;
    }

    private void registerReceivers(){
        // At construction, scanned is still false, so this null callback is never invoked directly
        // and is only null-checked in onPostExecute.
        scan(null);
        //注册APK安装/卸载监听
        PackageChangeReceiver pkgChangeReceiver = new PackageChangeReceiver();
        IntentFilter pkgChangeFilter = new IntentFilter();
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgChangeFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        pkgChangeFilter.addDataScheme("package");
        AppContext.getAppContext().registerReceiver(pkgChangeReceiver, pkgChangeFilter);

        //注册SD卡插拔监听
        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdCardFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        // The same receiver instance is registered a second time with the storage filter, so one
        // onReceive handles all four actions.
        AppContext.getAppContext().registerReceiver(pkgChangeReceiver, sdCardFilter);
    }

    /**
     * Each notify method logs a tracking event and then calls every listener synchronously on the
     * calling thread.
     */
    private void notifyAdded(List<AppPackage> pkgList){
        Tracking.log(TrackType.EVENT, "notifyPkgAdded");
        for(PackageListener listener : listeners){
            listener.onPackagesAdded(pkgList);
        }
    }

    private void notifyRemoved(String packageName){
        Tracking.log(TrackType.EVENT, "notifyPkgRemoved");
        for(PackageListener listener : listeners){
            listener.onPackageRemoved(packageName);
        }
    }

    private void notifyScanned(List<AppPackage> pkgList){
        Tracking.log(TrackType.EVENT, "notifyPkgScanned");
        for(PackageListener listener : listeners){
            listener.onPackagesScanned(pkgList);
        }
    }

    private void notifyUpdated(AppPackage pkg){
        Tracking.log(TrackType.EVENT, "notifyPkgUpdate");
        for(PackageListener listener : listeners){
            listener.onPackageUpdated(pkg);
        }
    }

    public void addListener(PackageListener listener){
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public List<AppPackage> getPackages(){
        // Returns a snapshot copy, so later map changes do not affect the returned list.
        return new ArrayList<AppPackage>(packages.values());
    }

    void scan(ScanCallback callback){
        if(scanned){
            callback.onScanned();
            return;
        }
        // The map stays empty from here until onPostExecute refills it, so getPackages returns
        // nothing during a scan.
        packages.clear();
        new ScanTask(callback).execute();
    }

    private class ScanTask extends AsyncTask<Void, Void, List<AppPackage>>{
        private ScanCallback callback;
        public ScanTask(ScanCallback callback){
            this.callback = callback;
        }

        @Override
        protected List<AppPackage> doInBackground(Void... params) {
            // Runs off the main thread and builds one AppPackage per entry of
            // getInstalledPackages(0).
            List<AppPackage> pkgList = new ArrayList<AppPackage>();
            List<PackageInfo> packages = packageManager.getInstalledPackages(0);
            for(PackageInfo info : packages){
                AppPackage pkg = toAppPackage(info);
                pkgList.add(pkg);
            }
            return pkgList;
        }

        @Override
        protected void onPostExecute(List<AppPackage> pkgList) {
            // Runs on the main thread. scanned is set only after listeners and the callback run,
            // so a scan call made from inside them still sees false and starts another scan.
            for(AppPackage pkg : pkgList) {
                AppPackageMonitor.this.packages.put(pkg.info.packageName, pkg);
            }
            notifyScanned(pkgList);
            if(callback != null){
                callback.onScanned();
            }
            scanned = true;
        }
    }

    private class PackageChangeReceiver extends BroadcastReceiver{
        /**
         * For a package URI such as "package:com.example.app", the scheme-specific part is
         * "com.example.app". It returns null when the intent carries no data.
         */
        String getPackageName(Intent intent){
            Uri uri = intent.getData();
            String pkgName = null;
            if (uri != null) {
                pkgName = uri.getSchemeSpecificPart();
            }
            return pkgName;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Map<String, String> params = Tracking.newParams();
            params.put("action", action);
            Tracking.logWithParams(TrackType.EVENT, "PackageMonitor", params);
            if(Intent.ACTION_PACKAGE_ADDED.equals(action)){
                String packageName = getPackageName(intent);
                // EXTRA_REPLACING is true when this add replaces an existing install, which routes
                // it to notifyUpdated instead of notifyAdded.
                boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                PackageManager pm = AppContext.getAppContext().getPackageManager();
                try {
                    // If the package cannot be found, the NameNotFoundException is caught, and the
                    // map and listeners are left unchanged.
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    AppPackageMonitor.this.packages.put(packageName, toAppPackage(info));
                    if(isUpdate) {
                        notifyUpdated(toAppPackage(info));
                    } else {
                        List<AppPackage> toNotifies = new ArrayList<AppPackage>();
                        toNotifies.add(toAppPackage(info));
                        notifyAdded(toNotifies);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
                boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // A removal that is part of a replacement is skipped, so the entry stays in the
                // map and the matching add reports the package as updated.
                if(!isUpdate) {
                    String packageName = getPackageName(intent);
                    AppPackageMonitor.this.packages.remove(packageName);
                    notifyRemoved(packageName);
                }
            } else if(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)){
                // Packages on newly available external storage are stored and reported through
                // notifyScanned, not notifyAdded. A package whose lookup throws is logged and left
                // out of the list.
                String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if(packages == null)return;
                List<AppPackage> pkgList = new ArrayList<AppPackage>();
                PackageManager pm = AppContext.getAppContext().getPackageManager();
                for (String packageName : packages) {
                    try {
                        PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
                        AppPackageMonitor.this.packages.put(packageName, toAppPackage(pkgInfo));
                        pkgList.add(toAppPackage(pkgInfo));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notifyScanned(pkgList);
            } else if(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)){
                // Each package on unavailable storage is dropped from the map, and listeners get
                // one removal call per package.
                String[] packages = intent.getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
                if(packages == null)return;
                for(String packageName : packages){
                    AppPackageMonitor.this.packages.remove(packageName);
                    notifyRemoved(packageName);
                }
            }
        }
    }
}
