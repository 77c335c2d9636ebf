/*
 * Runs AppInstaller end to end against a LocalServer: download, MD5 check, patch application and
 * install. Each test boots the app, then starts a fresh server that serves notes-2.apk. install()
 * registers a per-package listener, calls installWithApkInfo and waits for an ending event code.
 * Event lists and log lines are compared with what the pipeline emits, including the keep-awake
 * start and stop.
 */
package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import static com.xiaomi.mitv.updateservice.TestHelper.apk;
import static com.xiaomi.mitv.updateservice.TestHelper.logged;
import static com.xiaomi.mitv.updateservice.TestHelper.md5;
import static com.xiaomi.mitv.updateservice.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.xiaomi.mitv.updateservice.TestHelper;
import com.xiaomi.mitv.updateservice.TestHelper.LocalServer;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent.EventCode;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.DiffFile;

import download.engine.core.DownloadPaths;

import io.sigpipe.jbsdiff.Diff;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class InstallPipelineTest {
    private Application app;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = TestHelper.bootedApp();
        // Created after boot, so its constructor points the API at it; it is closed after each
        // test.
        server = new LocalServer();
        server.files.put("/apks/notes-2.apk", apk("notes-2.apk"));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private ApkInfo apkInfo(String path, String md5) {
        ApkInfo info = new ApkInfo();
        info.url = server.url(path);
        info.md5 = md5;
        return info;
    }

    /** Installs and collects the package's events until one of the given codes ends it. */
    private List<String> install(String packageName, ApkInfo info, EventCode end) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        // Events with the default error code record the bare code; others append the error name,
        // e.g. INSTALL_FAILED:ERROR_INSTALL_HASH_FAIL.
        AppStateRegistry.getInstance().addListener(packageName, (name, event, state) ->
                events.add(event.code + (event.error == com.xiaomi.mitv.updateservice.appmodel.AppStateEvent.ErrorCode.ERROR_DEFAULT ? "" : ":" + event.error)));
        AppInstaller.getInstance().installWithApkInfo(packageName, info, false, "test");
        // Stops at the first event starting with the end code's name; later events may still
        // arrive in the list.
        waitFor(end + " of " + packageName, () -> events.stream().anyMatch(e -> e.startsWith(end.name())));
        return events;
    }

    @Test
    public void apkIsDownloadedCheckedAndInstalledWhileKeepingAwake() throws Exception {
        List<String> events = install("com.example.fresh", apkInfo("/apks/notes-2.apk", md5(apk("notes-2.apk"))), EventCode.OTHER_INSTALLED);

        // A normal install emits these four codes in order, with one progress update for this
        // small file.
        assertEquals("[DOWNLOAD, DOWNLOAD_PROGRESS, INSTALL, OTHER_INSTALLED]", events.toString());
        assertEquals("com.example.fresh", AppStateRegistry.getInstance().getState("com.example.fresh").packageName);
        waitFor("keep-awake to end", () -> logged("stopKeep:installing"));
        assertTrue(logged("startKeep:installing"));
    }

    @Test
    public void fileWithAnotherMd5FailsAndIsDeleted() throws Exception {
        // Valid hex but not the APK's digest, so the download completes and the hash check rejects
        // it.
        String wrongMd5 = "0123456789abcdef0123456789abcdef";
        List<String> events = install("com.example.hashed", apkInfo("/apks/notes-2.apk", wrongMd5), EventCode.INSTALL_FAILED);

        assertTrue(events.toString(), events.contains("INSTALL_FAILED:ERROR_INSTALL_HASH_FAIL"));
        // INSTALL never appears, so the hash check runs before installation starts.
        assertFalse(events.contains("INSTALL"));
        waitFor("the file's deletion", () -> logged("installExec_deleteFileRet:true"));
        // Downloads are stored under a path keyed by the expected MD5, which is why the check uses
        // wrongMd5.
        assertFalse(new File(DownloadPaths.getInstance().getFilePath(wrongMd5)).exists());
    }

    @Test
    public void patchAgainstTheInstalledApkIsAppliedAndFallsBackToTheWholeApk() throws Exception {
        byte[] oldApk = apk("notes-1.apk");
        byte[] newApk = apk("notes-2.apk");
        File installed = new File(app.getFilesDir(), "installed-notes.apk");
        Files.write(installed.toPath(), oldApk);
        // sourceDir gives the installer a base file whose MD5 and version 1 match the patch's
        // base_md5 and base_version.
        TestHelper.installPackage(app, "com.example.notes", 1, installed.getPath());
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(oldApk, newApk, patch);
        server.files.put("/patch", patch.toByteArray());

        DiffFile diff = new DiffFile();
        diff.url = server.url("/patch");
        diff.md5 = md5(patch.toByteArray());
        diff.base_md5 = md5(oldApk);
        diff.base_version = 1;
        ApkInfo info = apkInfo("/apks/notes-2.apk", md5(newApk));
        info.diff_files = Collections.singletonList(diff);
        install("com.example.notes", info, EventCode.OTHER_INSTALLED);
        // Only the patch was fetched, so the new APK was rebuilt from the installed one.
        assertEquals("[/patch]", server.requests.toString());

        // With the patch gone the server answers 404, and deleting the cached APK forces a fresh
        // download.
        server.files.remove("/patch");
        new File(DownloadPaths.getInstance().getFilePath(info.md5)).delete();
        List<String> events = install("com.example.notes", info, EventCode.OTHER_INSTALLED);
        // The failed patch request is followed by a full APK download, and no INSTALL_FAILED is
        // reported.
        assertEquals("[/patch, /patch, /apks/notes-2.apk]", server.requests.toString());
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("INSTALL_FAILED")));
    }

    @Test
    public void installFailuresAndRepeatedRequests() throws Exception {
        server.files.put("/apks/broken.apk", "not an apk".getBytes());
        // Matching MD5 but not an APK, so the file passes the hash check and the install itself
        // fails with resultCode=-2.
        install("com.example.broken", apkInfo("/apks/broken.apk", md5("not an apk".getBytes())), EventCode.INSTALL_FAILED);
        assertTrue(logged("resultCode=-2"));

        // Without INSTALL_PACKAGES the install throws SecurityException and ends in
        // INSTALL_FAILED.
        shadowOf(app).denyPermissions(Manifest.permission.INSTALL_PACKAGES);
        install("com.example.denied", apkInfo("/apks/notes-2.apk", md5(apk("notes-2.apk"))), EventCode.INSTALL_FAILED);
        assertTrue(logged("error=java.lang.SecurityException"));

        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // The gate holds the server, so both calls are made while the first download is in flight.
        server.gate = new CountDownLatch(1);
        ApkInfo info = apkInfo("/apks/notes-2.apk", md5(apk("notes-2.apk")));
        List<String> second = new CopyOnWriteArrayList<>();
        AppStateRegistry.getInstance().addListener("com.example.twice", (name, event, state) -> second.add(event.code.name()));
        AppInstaller.getInstance().installWithApkInfo("com.example.twice", info, false, "test");
        AppInstaller.getInstance().installWithApkInfo("com.example.twice", info, false, "test");
        waitFor("both DOWNLOAD events", () -> second.size() == 2);
        server.gate.countDown();
        waitFor("the install", () -> second.contains("OTHER_INSTALLED"));
        // Two DOWNLOAD events but a single progress, install and completion, so the second call
        // joins the running one instead of downloading again.
        assertEquals("[DOWNLOAD, DOWNLOAD, DOWNLOAD_PROGRESS, INSTALL, OTHER_INSTALLED]", second.toString());
    }
}
