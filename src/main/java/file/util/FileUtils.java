/*
 * Reads a whole file into a String, and closes streams while ignoring close errors; DeviceInfo
 * uses readFile for sysfs MAC files.
 */
package file.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * Copies the file into memory in 8192-byte chunks and decodes it with the default charset. Any
     * exception, including a missing file, is logged and yields "", discarding bytes already read;
     * a trailing newline is kept.
     */
    public static String readFile(String path) {
        String content = "";
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            fileInputStream = new FileInputStream(path);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = fileInputStream.read(buffer, 0, 8192);
                if (read <= 0) {
                    break;
                }
                Log.d(TAG, "MitvSystem fis.read count " + read);
                byteArrayOutputStream.write(buffer, 0, read);
            }
            content = new String(byteArrayOutputStream.toByteArray());
            Log.d(TAG, "MitvSystem readFile content " + content);
        } catch (Exception e) {
            Log.i(TAG, "read file: " + path + ", exception: ", e);
        } finally {
            closeQuietly(fileInputStream);
            closeQuietly(byteArrayOutputStream);
        }
        Log.d(TAG, "MitvSystem return content " + content);
        return content;
    }

    /**
     * Ignores null and swallows IOException from close, so it can run in finally without masking
     * the original error.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException unused) {
            }
        }
    }
}
