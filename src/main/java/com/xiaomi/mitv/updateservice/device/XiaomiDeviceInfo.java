/*
 * Provider that takes each value from DeviceUtils: the package-scoped anonymous id, the hardware
 * id, and as product code the platform id read from Settings with a device-library fallback.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;

public class XiaomiDeviceInfo implements DeviceInfoProvider {

    @Override
    public String getAndroidId(Context context) {
        return DeviceUtils.getPackageDeviceId(context);
    }

    @Override
    public String getDeviceId(Context context) {
        return DeviceUtils.getHardwareId();
    }

    @Override
    public String getProductCode(Context context) {
        // product code is the platform id
        return String.valueOf(DeviceUtils.getPlatformId(context));
    }
}
