/*
 * Holds one diff's URL and MD5, plus a base MD5 string and a base version number.
 */
package com.xiaomi.mitv.updateservice.retroapi.model.apk;

public class DiffFile {
    public String url;
    public String md5;
    public String base_md5;
    public int base_version;
}
