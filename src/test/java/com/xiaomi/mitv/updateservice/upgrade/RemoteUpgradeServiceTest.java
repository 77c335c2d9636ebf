/*
 * Exercises RemoteUpgradeService through raw binder transactions, writing the parcels by hand as a
 * remote client would. getUpgradeState answers -1 before the package scan is ready. After that it
 * gives separate codes for an unknown package, an installed version, a newer version, and installs
 * that are still under way. processAppUpgrade streams status tuples to the client's callback until
 * the upgrade ends; a failure shows as event 7. One callback can serve two installs, and after
 * onUnbind the client gets no reports even though the install still finishes.
 */
package com.xiaomi.mitv.updateservice.upgrade;

import static com.xiaomi.mitv.updateservice.TestHelper.apk;
import static com.xiaomi.mitv.updateservice.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.mitv.updateservice.TestHelper;
import com.xiaomi.mitv.updateservice.TestHelper.LocalServer;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.appmodel.appinstall.AppInstaller;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The package scan runs once a process, so the upgrade state test, which starts before it, runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class RemoteUpgradeServiceTest {
    private static final String DESCRIPTOR = "com.xiaomi.mitv.updateservice.upgrade.IRemoteUpgrade";
    /**
     * JUnit makes a new instance for each test method, so each test gets a freshly created service
     * and binder.
     */
    private final ServiceController<RemoteUpgradeService> controller = Robolectric.buildService(RemoteUpgradeService.class).create();
    private final IBinder binder = controller.get().onBind(new Intent(DESCRIPTOR));

    /** A client's callback, which reads each status back from its parcel as "package:event:error:progress:total". */
    private static class Client extends IRemoteUpgradeCallback.CallbackStub {
        final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // A different interface token makes enforceInterface throw.
            data.enforceInterface("com.xiaomi.mitv.updateservice.upgrade.IRemoteUpgradeCallback");
            String packageName = data.readString();
            if (data.readInt() != 0) {
                results.add(packageName + ":" + data.readInt() + ":" + data.readInt() + ":" + data.readInt() + ":" + data.readInt());
            }
            reply.writeNoException();
            return true;
        }

        /**
         * This is left empty because the overridden onTransact reads the parcel itself and never
         * calls it.
         */
        @Override
        public void onUpgradeResult(String packageName, UpgradeStatus status) {
        }

        @Override
        public IBinder asBinder() {
            // Returning itself makes writeStrongBinder hand the service this object, so its
            // reports reach this onTransact.
            return this;
        }
    }

    /**
     * Writes the caller name, the package and the version in the order the service reads them.
     * readException rethrows any exception raised on the service side before the state int is
     * read.
     */
    private int getUpgradeState(String packageName, int version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString("app");
        data.writeString(packageName);
        data.writeInt(version);
        binder.transact(IRemoteUpgrade.RemoteUpgradeStub.TRANSACTION_GET_UPGRADE_STATE, data, reply, 0);
        reply.readException();
        return reply.readInt();
    }

    private void processAppUpgrade(String link, Client client) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        data.writeString(link);
        data.writeStrongBinder(client);
        binder.transact(IRemoteUpgrade.RemoteUpgradeStub.TRANSACTION_PROCESS_APP_UPGRADE, data, reply, 0);
        reply.readException();
    }

    @Test
    public void getUpgradeStateFollowsTheScanAndTheInstalls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHelper.installPackage(app, "com.example.notes", 2, null);
        TestHelper.installPackage(app, "com.example.launcher", 1, null);
        // Before the package scan is ready, every query gives -1.
        assertEquals(-1, getUpgradeState("com.example.notes", 2));

        waitFor("the package scan", () -> AppStateRegistry.getInstance().isReady());
        // 0 means an unknown package, 2 means the asked version is installed, and 3 means the
        // asked version is above the installed one (notes is at 2, the query asks for 3).
        assertEquals(0, getUpgradeState("com.example.unknown", 1));
        assertEquals(2, getUpgradeState("com.example.notes", 2));
        assertEquals(3, getUpgradeState("com.example.notes", 3));

        // The latch is released only after the two states below are read, while both installs have
        // just been started. The try block then closes the server.
        try (LocalServer server = new LocalServer()) {
            server.gate = new CountDownLatch(1);
            ApkInfo info = new ApkInfo();
            info.url = server.url("/apks/notes-2.apk");
            AppInstaller.getInstance().installWithApkInfo("com.example.fresh", info, false, "test");
            AppInstaller.getInstance().installWithApkInfo("com.example.launcher", info, false, "test");
            // 1 is given for a package that is not installed but is being installed. 4 is given
            // for the installed launcher, at version 1, being installed again.
            assertEquals(1, getUpgradeState("com.example.fresh", 1));
            assertEquals(4, getUpgradeState("com.example.launcher", 2));
            server.gate.countDown();
        }
    }

    @Test
    public void processAppUpgradeReportsToTheClientUntilUnbind() throws Exception {
        Application app = TestHelper.bootedApp();
        shadowOf(app).grantPermissions(Manifest.permission.INSTALL_PACKAGES);
        try (LocalServer server = new LocalServer()) {
            server.files.put("/apks/notes-2.apk", apk("notes-2.apk"));
            String link = server.url("/apks/notes-2.apk");
            Client client = new Client();
            processAppUpgrade(link, client);
            // The package field of each report is the link itself. Events 1, 3, 6 and 8 arrive in
            // that order, and event 3 carries the APK size as both progress and total.
            waitFor("the end of the upgrade", () -> client.results.size() == 4);
            int size = apk("notes-2.apk").length;
            assertEquals("[" + link + ":1:0:0:0, " + link + ":3:0:" + size + ":" + size + ", "
                    + link + ":6:0:0:0, " + link + ":8:0:0:0]", client.results.toString());

            // This file is not on the server. Only the ":7:" prefix of the second report is
            // compared because the fields after it are not fixed by this test.
            String missing = server.url("/apks/missing.apk");
            Client failing = new Client();
            processAppUpgrade(missing, failing);
            waitFor("the failure", () -> failing.results.size() == 2);
            assertEquals(missing + ":7:", failing.results.get(1).substring(0, missing.length() + 3));

            Client both = new Client();
            // The same callback is passed straight to two installs, so both outcomes must land in
            // one list.
            IRemoteUpgradeCallback sameCallback = IRemoteUpgradeCallback.CallbackStub.asInterface(both);
            RemoteInstallManager.getInstance().installFromOtherStore(link, sameCallback);
            RemoteInstallManager.getInstance().installFromOtherStore(missing, sameCallback);
            waitFor("the ends of both installs", () -> both.results.contains(link + ":8:0:0:0")
                    && both.results.stream().anyMatch(result -> result.startsWith(missing + ":7:")));

            Client unbound = new Client();
            List<String> ended = new CopyOnWriteArrayList<>();
            // Event names from the registry show when the install ends, since the unbound client
            // hears nothing.
            AppStateRegistry.getInstance().addGlobalListener((name, event, state) -> ended.add(event.code.name()));
            processAppUpgrade(link, unbound);
            // Unbinding right after the start must stop the reports but not the install.
            controller.get().onUnbind(new Intent(DESCRIPTOR));
            waitFor("the install after unbind", () -> ended.contains("OTHER_INSTALLED"));
            assertTrue(unbound.results.toString(), unbound.results.isEmpty());
        }
    }
}
