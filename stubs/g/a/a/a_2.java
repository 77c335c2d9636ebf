/*
 * Stand-in for the download engine's file places: the download folder in the app's own storage
 * and the names of the files saved there.
 */
package g.a.a;

import com.xiaomi.mitv.updateservice.util.AppContext;

import java.io.File;

public final class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 e() {
        return INSTANCE;
    }

    /** The download folder. */
    public String g() {
        return new File(AppContext.getAppContext().getFilesDir(), "download").getPath();
    }

    /** The saved file's name for a download named name. */
    public String b(String name) {
        return name + ".apk";
    }

    /** The saved file's full path. */
    public String f(String name) {
        return g() + "/" + b(name);
    }
}
