/*
 * Default provider: the system ANDROID_ID, a device id hashed from a fixed MAC string, and a
 * constant product code.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.xiaomi.mitv.updateservice.util.Md5Util;

public class DefaultDeviceInfo implements DeviceInfoProvider {
    // fixed MAC address used to derive the device id
    private static String macAddress = "02:00:00:00:00:00";
    /**
     * Static, so the hash is computed once per process and shared by all instances, including
     * subclasses.
     */
    private static String cachedDeviceId;

    @Override
    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceId(Context context) {
        if (TextUtils.isEmpty(cachedDeviceId)) {
            cachedDeviceId = Md5Util.md5(getMacAddress(context));
        }
        return cachedDeviceId;
    }

    @Override
    public String getProductCode(Context context) {
        return "606";
    }

    public String getMacAddress(Context context) {
        return macAddress;
    }
}
