/*
 * Stand-in for the download engine's file places: the download folder in the app's own storage
 * and the names of the files saved there.
 */
package download.engine.core;

import com.xiaomi.mitv.updateservice.util.AppContext;

import java.io.File;

public final class DownloadPaths {
    private static final DownloadPaths INSTANCE = new DownloadPaths();

    public static DownloadPaths getInstance() {
        return INSTANCE;
    }

    /** The download folder. */
    public String getDownloadDir() {
        return new File(AppContext.getAppContext().getFilesDir(), "download").getPath();
    }

    /** The saved file's name for a download named name. */
    public String getFileName(String name) {
        return name + ".apk";
    }

    /** The saved file's full path. */
    public String getFilePath(String name) {
        return getDownloadDir() + "/" + getFileName(name);
    }
}
