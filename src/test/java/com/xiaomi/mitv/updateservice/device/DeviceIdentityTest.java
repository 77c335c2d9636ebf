/*
 * Checks the product code and ids from DeviceInfoManager as the build and system properties
 * change. The defaults give "606" and the MD5 of 02:00:00:00:00:00, while a Xiaomi brand or
 * provider gives "632" and ids derived from the boot MAC.
 */
package com.xiaomi.mitv.updateservice.device;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdentityTest {
    /**
     * The format width of twice the digest length keeps leading zero bytes. For example, MD5's 16
     * bytes always give 32 hex characters.
     */
    private static String hex(String algorithm, String text) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes());
        return String.format("%0" + digest.length * 2 + "x", new BigInteger(1, digest));
    }

    @Test
    public void providerFollowsTheBrandAndDerivesTheIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The value "1234" becomes part of the SHA-1 input checked for getAndroidId.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "1234");
        DeviceInfoManager manager = DeviceInfoManager.getInstance(app);
        assertEquals("606", manager.getProductCode());
        assertEquals(hex("MD5", "02:00:00:00:00:00"), manager.getDeviceId());

        ShadowBuild.setProduct("xmen");
        ShadowSystemProperties.override("ro.boot.mi.panel_size", "55");
        // The padded, uppercase MAC is expected to be trimmed and lowercased before hashing.
        ShadowSystemProperties.override("ro.boot.mac", " AA:BB:CC:DD:EE:FF\n");
        ShadowSystemProperties.override("ro.product.brand", "Xiaomi");
        // Clearing the provider before initProvider makes each step choose one from the current
        // properties.
        manager.setProvider(null);
        manager.initProvider();
        assertEquals("632", manager.getProductCode());
        assertEquals(hex("MD5", "aa:bb:cc:dd:ee:ff"), manager.getDeviceId());
        // The input joins the normalized MAC, the android id and the package name with no
        // separators.
        assertEquals(hex("SHA-1", "aa:bb:cc:dd:ee:ff1234" + app.getPackageName()), manager.getAndroidId());

        ShadowSystemProperties.override("ro.product.brand", "other");
        manager.setProvider(null);
        manager.initProvider();
        assertEquals("606", manager.getProductCode());
        // With the brand "other", the uppercase provider property alone brings back "632".
        ShadowSystemProperties.override("ro.product.sw.provider", "XIAOMI");
        manager.setProvider(null);
        manager.initProvider();
        assertEquals("632", manager.getProductCode());
    }
}
