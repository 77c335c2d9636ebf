package com.xiaomi.mitv.updateservice.device;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import device.info.DeviceInfo;

import java.lang.reflect.Method;

public class DeviceUtils {

    public static String getPackageDeviceId(Context context) {
        return DeviceInfo.getAnonymousId(context, context.getPackageName());
    }

    /**
     * Call DeviceInfo.getMacHash() to get hardware ID.
     *
     * @return deviceId
     */
    public static String getHardwareId() {
        return DeviceInfo.getMacHash();
    }

    /**
     * get platform id
     * first try to get platform id through system settings
     * if it is unsuccessful, then fall back to the device library
     *
     * @param context context
     * @return platform id
     */
    public static int getPlatformId(Context context) {
        // -1 is the "not found" marker. A stored value of -1 also falls through to the library.
        int platform = -1;
        try {
            // try to get through settings
            platform = Settings.Global.getInt(context.getContentResolver(),
                    "mi_platform_id", -1);
            Log.d("device", "get platform through Settings.Global # " + platform);
        } catch (Exception e) {
            // Exceptions are swallowed so that the library fallback below still runs.
            e.printStackTrace();
        }

        // if platform is still -1, then use device library
        return platform == -1 ? DeviceInfo.getPlatform() : platform;
    }

    /**
     * 调用系统内部类{@code SystemProperties} 的 get(String key)方法获取系统属性
     */
    public static String getSystemProperty(String property) {
        String value = "";
        try {
            final Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            // 得到get方法
            final Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            // get is static, so the receiver passed to invoke is ignored. It returns an empty
            // string for unset keys.
            value = (String) getMethod.invoke(systemPropertiesClass, property);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

}
