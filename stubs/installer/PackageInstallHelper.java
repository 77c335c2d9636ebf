/*
 * Stand-in for the system package installer helper. The device's package manager is not rebuilt:
 * an install answers 1 (INSTALL_SUCCEEDED) for an APK the package manager can read and -2
 * (INSTALL_FAILED_INVALID_APK) otherwise; an uninstall answers 1 for an installed package, else -1.
 */
package installer;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PackageInstallHelper {
    public static void install(Context context, String apkPath, InstallCallback callback) {
        boolean readable = context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
        callback.onResult(readable ? 1 : -2, readable ? "INSTALL_SUCCEEDED" : "INSTALL_FAILED_INVALID_APK");
    }

    public static void uninstall(Context context, String packageName, InstallCallback callback) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        if (callback != null) {
            callback.onResult(installed ? 1 : -1, installed ? "DELETE_SUCCEEDED" : "DELETE_FAILED_INTERNAL_ERROR");
        }
    }
}
