/*
 * Static helpers over PackageManager for installed packages and APK archive files. Installed
 * lookups call getPackageInfo with flags 0, while archive lookups parse the file at a path with
 * GET_ACTIVITIES. Failures come back as null, "" or "-1" instead of exceptions.
 */
package com.xiaomi.mitv.updateservice.appmodel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.xiaomi.mitv.updateservice.util.AppContext;

public class PackageUtils {

    public static boolean isLaunchable(PackageInfo info){
        if(info == null)return false;
        // A package counts as launchable when the package manager returns a launch intent for it.
        // A null info gives false.
        return AppContext.getAppContext().getPackageManager().getLaunchIntentForPackage(info.packageName) != null;
    }

    public static PackageInfo getInstalledInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
        }
        return null;
    }

    public static PackageInfo getArchiveInfo(Context context, String path){
        // A null or empty path returns null without asking the package manager.
        if(!TextUtils.isEmpty(path)) {
            return context.getPackageManager().getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        }
        return null;
    }

    public static String getArchivePackageName(Context context, String path){
        PackageInfo info = getArchiveInfo(context, path);
        return info == null ? "" : info.packageName;
    }

    public static String getInstalledVersionName(Context context, String packageName){
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // String.valueOf turns a null versionName into "null", and a missing package gives
            // "-1".
            return String.valueOf(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "-1";
    }

    public static String getArchiveVersionName(Context context, String path){
        PackageInfo info = getArchiveInfo(context, path);
        return info == null ? "" : info.versionName;
    }

    public static boolean isThirdParty(PackageInfo info){
        // Third-party means the FLAG_SYSTEM bit is clear. A null info gives false.
        return info != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public static String getVersionPair(Context context, String packageName, String path){
        // For example, installed "1.2" and archive "1.3" give "1.2-1.3", while a missing installed
        // package with that archive gives "-1-1.3".
        return getInstalledVersionName(context, packageName) + "-" + getArchiveVersionName(context, path);
    }
}
