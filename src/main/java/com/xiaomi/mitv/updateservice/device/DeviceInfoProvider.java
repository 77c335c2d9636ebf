/*
 * Contract for the three device values DeviceInfoManager forwards, each read through a Context.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;

public interface DeviceInfoProvider {
    String getAndroidId(Context context);

    String getDeviceId(Context context);

    String getProductCode(Context context);
}
