/*
 * Per-device status values with levels, lists and flags; ScheduleMgr reads only
 * home_apk_update_time and third_apk_update_time, which it stores as interval settings in seconds.
 */
package com.xiaomi.mitv.updateservice.retroapi.model.device;

import java.util.List;

public class UserStatus {
    public int apk_level;
    public int ad_sound_level;
    public int devstat;
    public int level;
    public List<String> ad_app_white_list;
    public List<String> ad_app_whitelist;
    public int home_apk_update_time;
    public int third_apk_update_time;
    public boolean check_as_launcher;
    public List<String> app_relay_list;
    public int login_style;
}
