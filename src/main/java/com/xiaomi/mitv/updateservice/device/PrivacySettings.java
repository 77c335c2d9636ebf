/*
 * Reads the global individual_privacy_enabled setting; any nonzero value means enabled, and a
 * missing setting defaults to 0, disabled.
 */
package com.xiaomi.mitv.updateservice.device;

import android.content.Context;
import android.provider.Settings;

public class PrivacySettings {

    public static boolean isIndividualPrivacyEnabled(Context context) {
        return Settings.Global.getInt(
                context.getContentResolver(),
                "individual_privacy_enabled",
                0
        ) != 0;
    }

}
