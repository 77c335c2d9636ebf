/*
 * Computes a file's MD5 by streaming it through a MessageDigest in 8 KiB chunks and formatting the
 * digest with Md5Util; hash is a second entry point to the same computation.
 */
package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import com.xiaomi.mitv.updateservice.util.Md5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lowercase hex MD5 of a file's bytes, as the server gives it for APKs and patches.
 */
public class FileHasher {

    public static String fileMd5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // Only the bytes actually read go into the digest, so a short final chunk adds no
                // stale buffer bytes.
                md.update(buffer, 0, read);
            }
            return Md5Util.toHexString(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrap only narrows callers to one
            // checked exception type.
            throw new IOException(e);
        }
    }

    public static String hash(File file) throws IOException {
        return fileMd5(file);
    }
}
