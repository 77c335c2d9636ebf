/*
 * Process-wide holder that forwards each device-info query to one provider, chosen at construction
 * from system brand properties unless replaced through setProvider.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;
import android.text.TextUtils;

public class DeviceInfoManager {

    private static DeviceInfoManager instance;
    private Context context;
    private DeviceInfoProvider provider;

    private DeviceInfoManager(Context context) {
        this.context = context;
        initProvider();
    }

    /**
     * The first caller's Context is kept; contexts passed on later calls are ignored.
     */
    public static DeviceInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoManager(context);
        }
        return instance;
    }

    public String getAndroidId() {
        return provider.getAndroidId(context);
    }

    public String getDeviceId() {
        return provider.getDeviceId(context);
    }

    public String getProductCode() {
        return provider.getProductCode(context);
    }

    /**
     * support flexible provider injection, if you have already pass provider,
     * then skip initialization
     */
    public void initProvider() {
        if (provider == null) {
            provider = isXiaomiDevice() ? new XiaomiDeviceInfo() : new DefaultDeviceInfo();
        }
    }

    public boolean isXiaomiDevice() {
        String brand =  DeviceUtils.getSystemProperty("ro.product.brand");
        // Compared ignoring case; an empty value, which getSystemProperty also returns when its
        // reflective lookup fails, falls through to the software-provider property.
        if (!TextUtils.isEmpty(brand) && "xiaomi".equalsIgnoreCase(brand)) {
            return true;
        }
        String provider = DeviceUtils.getSystemProperty("ro.product.sw.provider");
        return (!TextUtils.isEmpty(provider) && "xiaomi".equalsIgnoreCase(provider));
    }

    /**
     * A later initProvider call keeps this provider because the field is no longer null.
     */
    public void setProvider(DeviceInfoProvider provider) {
        this.provider = provider;
    }

}
