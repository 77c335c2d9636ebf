/*
 * Checks that findUsbStorage returns the path of a folder under USB_STORAGE_DIR only when that
 * folder's own storage state is mounted and it has at least 100 MiB available, and null otherwise.
 */
package com.xiaomi.mitv.updateservice.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {
    @Test
    public void usbStorageNeedsAMountedChildWith100MiBFree() {
        // USB_STORAGE_DIR must be set in the test environment, and disk1 is created under it.
        File disk = new File(System.getenv("USB_STORAGE_DIR"), "disk1");
        assertTrue(disk.isDirectory() || disk.mkdirs());
        // This is 100 MiB in ShadowStatFs blocks. registerStats takes the path, the total blocks,
        // the free blocks and the available blocks.
        int blocks100MiB = 100 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With only the global storage state mounted, the folder is still refused.
        ShadowStatFs.registerStats(disk, 2 * blocks100MiB, blocks100MiB, blocks100MiB);
        assertNull(StorageUtil.findUsbStorage());

        ShadowEnvironment.setExternalStorageState(disk, Environment.MEDIA_MOUNTED);
        // Exactly 100 MiB available is enough.
        assertEquals(disk.getPath(), StorageUtil.findUsbStorage());

        // One block below 100 MiB gives null.
        ShadowStatFs.registerStats(disk, 2 * blocks100MiB, blocks100MiB - 1, blocks100MiB - 1);
        assertNull(StorageUtil.findUsbStorage());

        ShadowStatFs.registerStats(disk, 2 * blocks100MiB, blocks100MiB, blocks100MiB);
        // Enough space does not help once the folder itself is unmounted.
        ShadowEnvironment.setExternalStorageState(disk, Environment.MEDIA_UNMOUNTED);
        assertNull(StorageUtil.findUsbStorage());
    }
}
