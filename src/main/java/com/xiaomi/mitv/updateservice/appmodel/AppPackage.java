/*
 * Holds the PackageInfo of one package. load fills it from PackageUtils.getInstalledInfo, which
 * yields null for a package that is not installed. toString delegates to that info.
 */
package com.xiaomi.mitv.updateservice.appmodel;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppPackage {
    public PackageInfo info;

    public static AppPackage load(Context context, String packageName){
        AppPackage pkg = new AppPackage();
        PackageInfo info = PackageUtils.getInstalledInfo(context, packageName);
        pkg.info = info;
        PackageUtils.isThirdParty(info);
        PackageUtils.isLaunchable(info);
        return pkg;
    }

    @Override
    public String toString(){
        return info.toString();
    }
}
