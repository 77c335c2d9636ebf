/*
 * Inherits the default ids but reads the product code from the ro.mitv.product.launcher system
 * property.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;
import android.os.SystemProperties;

public class LauncherDeviceInfo extends DefaultDeviceInfo {

    @Override
    public String getProductCode(Context context) {
        return SystemProperties.get("ro.mitv.product.launcher");
    }

}
