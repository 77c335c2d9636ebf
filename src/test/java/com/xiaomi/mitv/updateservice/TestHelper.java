/*
 * Shared test support: a polling wait that keeps draining the main looper, checks against the
 * app's log tag, device setup before boot, firing of scheduled alarms, fake installed packages,
 * MD5 and APK fixture helpers, and a loopback HTTP server. Waits idle the main looper themselves
 * because under Robolectric posted main-thread work runs only when a test idles it. LocalServer's
 * constructor repoints ApiServiceProvider, so it answers only API calls made after it is created.
 */
package com.xiaomi.mitv.updateservice;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mitv.updateservice.retroapi.ApiServiceProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: waiting while the main looper runs, the app's log, and a local server.
 */
public final class TestHelper {
    /**
     * Tag under which the app logs its events; logged and the tests match messages against it.
     */
    public static final String LOG_TAG = "PatchWallUpdateService";

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not Robolectric's scheduler time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Each pass idles the main looper first, so posted callbacks run before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Checked after the condition, so a condition that becomes true on the last pass still
            // succeeds.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // The sleep lets background threads, such as io work or the local server, make
            // progress between passes.
            Thread.sleep(20);
        }
    }

    /** Whether the app has logged an event whose line contains text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag(LOG_TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** The device state that the jobs need, then the wait for the app's boot (4 s delay). */
    public static Application bootedApp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the wait, so both are in place when the delayed boot work runs.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 1);
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        // Boot counts as done once the app logs EVENT:boot_complete.
        waitFor("boot", () -> logged("EVENT:boot_complete"));
        return app;
    }

    /** Delivers the alarm that the app scheduled for the receiver. */
    public static void fireAlarm(Context context, Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches the full class name of the PendingIntent's target component; every alarm for
            // that receiver is fired, not just the first.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Puts a package in the package manager, its APK at sourceDir (may be null). */
    public static void installPackage(Context context, String packageName, int versionCode, String sourceDir) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = sourceDir;
        // Only Robolectric's package manager learns of the package; no APK is written to
        // sourceDir.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    public static String md5(byte[] data) throws Exception {
        // BigInteger with signum 1 reads the digest as unsigned, and %032x keeps leading zeros,
        // giving 32 lowercase hex characters, the form FileHasher returns.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    public static byte[] apk(String name) throws IOException {
        // The path is relative to the directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/server/apks", name));
    }

    /** A server on a free loopback port that the app's API points at; unknown paths answer 404. */
    public static final class LocalServer implements Closeable {
        /**
         * Response bodies keyed by request path; tests add and remove entries while the server
         * thread reads them, hence the concurrent map.
         */
        public final Map<String, byte[]> files = new ConcurrentHashMap<>();
        /**
         * Request paths in arrival order, recorded before any gate wait, so tests can check which
         * downloads were attempted.
         */
        public final List<String> requests = new CopyOnWriteArrayList<>();
        /** While set, requests wait for it before they are answered. */
        public volatile CountDownLatch gate;
        private final HttpServer server;

        public LocalServer() throws IOException {
            // Port 0 asks for any free port; backlog 0 uses the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                requests.add(path);
                // The volatile gate is read once, so each request waits on one latch even if a
                // test replaces it meanwhile.
                CountDownLatch held = gate;
                if (held != null) {
                    try {
                        held.await();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and answers anyway.
                        Thread.currentThread().interrupt();
                    }
                }
                byte[] body = files.get(path);
                // Length -1 tells HttpServer that no body follows, so a 404 writes nothing.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
            // Resets the cached ApiService, so later API calls go to this server; the base URL
            // ends in / as Retrofit requires.
            ApiServiceProvider.setBaseUrl(url("/"));
        }

        public String url(String path) {
            return "http://localhost:" + server.getAddress().getPort() + path;
        }

        public void put(String path, String json) {
            files.put(path, json.getBytes());
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }
}
