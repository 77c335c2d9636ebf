package com.xiaomi.mitv.updateservice.system;

public class PowerSaveConfig {
    /** Doubles the random part of the alarm intervals; nothing sets it, so it stays false. */
    public static boolean savePower = false;
}
