/*
 * Describes one app deployment: name, version, URL, optional diff files, package name, MD5, three
 * flags, priority and type, along with four int constants numbered 0 to 3.
 */
package com.xiaomi.mitv.updateservice.retroapi.model.deploy;

import com.xiaomi.mitv.updateservice.retroapi.model.apk.DiffFile;

import java.util.List;

public class AppDeploy {
    {
        // An instance initializer sets all four String fields to empty and all three booleans to
        // false; the int fields and diff_files keep Java defaults, 0 and null.
        name = "";
        url = "";
        allow_downgrade = false;
        package_name = "";
        md5 = "";
        skip_foreground = false;
        popup = false;
    }

    public static final int UPGRADE_INSTALL = 0;
    public static final int UNINSTALL = 1;
    public static final int UPGRADE_ONLY = 2;
    public static final int DOWNLOAD_ONLY = 3;

    public String name;
    public int version;
    public String url;
    public List<DiffFile> diff_files;
    public boolean allow_downgrade;
    public String package_name;
    public String md5;
    public boolean skip_foreground;
    public boolean popup;
    public int priority;
    public int type;
}
