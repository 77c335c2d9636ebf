/*
 * Stand-in for the native bspatch library: hands on to jbsdiff, which reads the same BSDIFF40
 * patches.
 */
package com.skywds.android.bsdiffpatch;

import io.sigpipe.jbsdiff.ui.FileUI;

import java.io.File;

public final class JniApi {
    /** Writes newApk from oldApk and the patch file; a bad patch throws. */
    public static void bspatch(String oldApk, String newApk, String patch) throws Exception {
        FileUI.patch(new File(oldApk), new File(newApk), new File(patch));
    }
}
