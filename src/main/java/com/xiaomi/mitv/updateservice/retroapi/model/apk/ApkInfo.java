/*
 * Holds a download URL, its MD5 string and a list of DiffFile entries.
 */
package com.xiaomi.mitv.updateservice.retroapi.model.apk;

import java.util.List;

public class ApkInfo {
    public String url;
    public List<DiffFile> diff_files;
    public String md5;
}
