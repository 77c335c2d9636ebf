/*
 * Checks whether the running app has one fixed package name and whether a given package owns the
 * foreground task.
 */
package com.xiaomi.mitv.updateservice.util;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class AppUtil {
    public static boolean isCommonPackage()
    {
        return "com.xiaomi.mitv.updateservice.common".equals(AppContext.getAppContext().getPackageName());
    }

    public static boolean isTopActivity(Context context, String packageName)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, and its top activity's package is compared with
        // packageName.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        // A null or empty task list is treated as the package not being on top.
        if (runningTasks == null || runningTasks.size() == 0)
            return  false;
        String topActivityPackageName = runningTasks.get(0).topActivity.getPackageName();
        Log.d("utils", "top activity packageName:" + topActivityPackageName );
        return  packageName.equals(topActivityPackageName);
    }
}
