/*
 * Computes MD5 digests as lowercase hex. It returns an empty result for null or empty input, or
 * when the digest throws.
 */
package com.xiaomi.mitv.updateservice.util;

import android.text.TextUtils;

import java.security.MessageDigest;

public class Md5Util {
    public static String md5(String content) {

        // getBytes uses the platform's default charset, so the same text can hash differently
        // where that default differs.
        return TextUtils.isEmpty(content) ? "" : md5Bytes(content.getBytes());
    }

    public static String md5Bytes(byte[] bytes) {
        String tmp = "";

        if (null == bytes)
            return "";

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(bytes);
            byte[] hash = md.digest();
            tmp = toHexString(hash);
        } catch (Exception e) {
            // do nothing
        }
        return tmp;
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }
}
