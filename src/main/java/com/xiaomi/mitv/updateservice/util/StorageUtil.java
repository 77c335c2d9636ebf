/*
 * Looks for a mounted USB volume under the directory named by USB_STORAGE_DIR and accepts it only
 * if at least 100 MiB is free. Each outcome is logged through Tracking, and findUsbStorage returns
 * the path or null.
 */
package com.xiaomi.mitv.updateservice.util;

import android.os.Environment;
import android.os.StatFs;

import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;

import java.io.File;

public class StorageUtil {

    public static long getAvailableSpace( String path )
    {
        StatFs fs = new StatFs(path);
        // The cast to long comes before the multiply, so large volumes do not overflow int.
        long size =  (long) fs.getAvailableBlocks()*fs.getBlockSize();
        // Logged in MiB, e.g. 209715200 bytes shows as 200.0.
        Tracking.log(TrackType.EVENT, "usb available:" + size/1024.0f/1024.0f);
        return size;
    }

    public static String findUsbStorage()
    {
        String usbDir = findUsbMountPoint();
        if (usbDir == null)
            return null;
        long availableSize = getAvailableSpace(usbDir);
        // 104857600 bytes; a mounted volume with less free space is rejected.
        if (availableSize < 100*1024*1024)
        {
            Tracking.log(TrackType.EVENT, "usb no enough space");
            return null;
        }
        Tracking.log(TrackType.EVENT, "usb available:" + usbDir);
        return usbDir;
    }

    public static boolean isMounted(String path)
    {
        String status = Environment.getExternalStorageState(new File(path));
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    private static String findUsbMountPoint()
    {
        String usbRoot = System.getenv("USB_STORAGE_DIR");
        if (usbRoot == null)
            return null;

        File dir = new File(usbRoot);
        if (!dir.exists() || !dir.isDirectory())
            return null;

        File[] children = dir.listFiles();
        if (children == null || children.length <= 0)
            return null;

        // Returns the first mounted child in listFiles order, which is unspecified.
        for (File file : children)
        {
            if (isMounted(file.getPath()))
                return file.getPath();
        }
        return null;
    }
}
