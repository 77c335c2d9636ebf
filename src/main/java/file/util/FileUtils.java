package file.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File helpers that never throw I/O errors to the caller.
 */
public class FileUtils {
    private static String TAG = "FileUtils";

    /**
     * Reads the whole file with the default charset. It returns "" on any failure, such as a
     * missing file or no permission, which callers treat as no data. The content is returned
     * untrimmed.
     */
    public static String readFile(String str) {
        String str3 = "";
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            fileInputStream = new FileInputStream(str);
            byte[] bArr2 = new byte[8192];
            while (true) {
                int read = fileInputStream.read(bArr2, 0, 8192);
                // read() returns -1 at end of stream. A zero count also ends the loop, since the
                // stream is treated as exhausted.
                if (read <= 0) {
                    break;
                }
                StringBuilder sb2 = new StringBuilder();
                sb2.append("MitvSystem fis.read count ");
                sb2.append(read);
                Log.d(TAG, sb2.toString());
                byteArrayOutputStream.write(bArr2, 0, read);
            }
            str3 = new String(byteArrayOutputStream.toByteArray());
            StringBuilder sb3 = new StringBuilder();
            sb3.append("MitvSystem readFile content ");
            sb3.append(str3);
            Log.d(TAG, sb3.toString());
        } catch (Exception e) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("read file: ");
            sb4.append(str);
            sb4.append(", exception: ");
            Log.i(TAG, sb4.toString(), e);
        } finally {
            // Both streams are closed in finally, so the file handle is released even when reading
            // fails partway.
            closeQuietly(fileInputStream);
            closeQuietly(byteArrayOutputStream);
        }
        StringBuilder sb = new StringBuilder();
        sb.append("MitvSystem return content ");
        sb.append(str3);
        Log.d(TAG, sb.toString());
        return str3;
    }

    /**
     * Accepts null and swallows IOException on close.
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
