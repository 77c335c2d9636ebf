package device.info;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import file.util.FileUtils;

import java.security.MessageDigest;

/**
 * Static helpers that resolve a device MAC, its hashes and a numeric platform id. Results are
 * cached in static fields, so each value is computed at most once per process after a non-empty
 * result.
 */
public class DeviceInfo {
    /**
     * Cached MD5 of the MAC. It stays null or empty until a non-empty hash is produced, so a
     * failed lookup is retried on the next call.
     */
    private static volatile String macHash = null;
    /**
     * Cached trimmed, lower-cased MAC. It is set only when the lookup yields a non-empty value.
     */
    private static volatile String mac = null;
    /**
     * Cached platform id. Any value of zero or below means unresolved, so getPlatform recomputes
     * it.
     */
    static int  platformId          = -1;

    /**
     * Returns the SHA-1 hex of MAC + android_id + str. It returns "" when no MAC is found, without
     * reading android_id. A null android_id or str is appended as the text "null".
     */
    public static String getAnonymousId(Context context, String str) {
        String deviceMac = getDeviceMac();
        String deviceHash = "";
        if (deviceMac != null && deviceMac.length() > 0) {
            String string = Settings.Secure.getString(context.getContentResolver(), "android_id");
            StringBuilder sb = new StringBuilder();
            sb.append(deviceMac);
            sb.append(string);
            sb.append(str);
            deviceHash = sha1String(sb.toString());
            StringBuilder sb2 = new StringBuilder();
            sb2.append("anonymousId ");
            sb2.append(deviceHash);
            Log.d("getSHA1", sb2.toString());
        }
        return deviceHash;
    }

    /**
     * Returns the MD5 hex of the device MAC. An empty result is returned but not cached, so a
     * later call can succeed once the MAC becomes readable.
     */
    public static String getMacHash() {
        String str = macHash;
        if (str == null || str.length() == 0) {
            str = md5String(getDeviceMac());
            if (str != null && str.length() > 0) {
                macHash = str;
            }
        }
        return str;
    }

    /**
     * Resolves the MAC from a property, a sysfs file or the Bluetooth property, depending on the
     * SDK level and product. Any of these sources may return null or "", and then nothing is
     * cached.
     */
    public static String getDeviceMac() {
        String str = "/sys/class/net/wlan0/address";
        String str2 = "/sys/class/net/eth0/address";
        String str3 = mac;
        if (str3 == null || str3.length() == 0) {
            int i = Build.VERSION.SDK_INT;
            StringBuilder sb = new StringBuilder();
            sb.append("getDeviceMac android.os.Build.VERSION.SDK_INT = ");
            sb.append(i);
            Log.d("MitvSystem", sb.toString());
            // From API 28 on, only ro.boot.mac is consulted, and the product-specific branches
            // below are skipped.
            if (i >= 28) {
                str3 = SystemProperties.get("ro.boot.mac");
            } else {
                // true when the wired (eth0) address should be used
                boolean z = true;
                // For TV products, wired is used unless the group is 19 or 29. For other products,
                // wired is used only in groups 0 and 2.
                if (ProductProfile.isTvProduct()) {
                    if (ProductProfile.getProductGroup() == 19 || ProductProfile.getProductGroup() == 29) {
                        z = false;
                    }
                } else if (!(ProductProfile.getProductGroup() == 0 || 2 == ProductProfile.getProductGroup())) {
                    z = false;
                }
                int platform = getPlatform();
                // The order of checks matters: group 20 wins over the platform check, and
                // platforms 212 and 214 read wlan0 before the wired/Bluetooth choice applies.
                if (ProductProfile.getProductGroup() == 20) {
                    str3 = SystemProperties.get("persist.service.bdroid.bdaddr");
                } else if (platform == 212 || platform == 214) {
                    str3 = FileUtils.readFile(str);
                } else if (z) {
                    str3 = FileUtils.readFile(str2);
                } else {
                    str3 = SystemProperties.get("ro.boot.btmac");
                    StringBuilder sb2 = new StringBuilder();
                    sb2.append("use bluetooth mac");
                    Log.d("MitvSystem", sb2.toString());
                }
            }
            // Normalisation keeps the cache and both hashes stable across sources that differ in
            // case or carry a trailing newline from sysfs.
            if (str3 != null && str3.length() > 0) {
                str3 = str3.trim().toLowerCase();
                mac = str3;
            }
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append("getDeviceMac return ");
        sb3.append(str3);
        Log.d("MitvSystem", sb3.toString());
        return str3;
    }

    /**
     * Returns "" for null or empty input, so callers can test length instead of null.
     */
    private static String md5String(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        // getBytes() uses the platform default charset; changing it would change every stored
        // hash.
        return md5Bytes(str.getBytes());
    }

    private static String md5Bytes(byte[] bArr) {
        String str = "";
        if (bArr == null) {
            return str;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.reset();
            instance.update(bArr);
            return toHex(instance.digest());
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Maps product code, panel size and build properties to a platform id, caching the result in
     * platformId. It returns -1 or 0 if nothing matches, and the lookup then repeats on the next
     * call.
     */
    public static int getPlatform() {
        String str = "mitv.os.MitvSystem";
        Log.d(str, "getPlatform");
        if (platformId <= 0) {
            int productCode = ProductProfile.getProductCode();
            StringBuilder sb = new StringBuilder();
            sb.append("product is ");
            sb.append(productCode);
            Log.d("mitv.os.MitvSystem ", sb.toString());
            int i2 = Build.VERSION.SDK_INT;
            boolean z = false;
            // On API 23 and above, the newer product table is tried first. It returns only a
            // positive id; otherwise it falls through to the legacy table below. Product code 13
            // appears in both tables, so it reaches 614 only when the newer table leaves no
            // positive id.
            if (i2 >= 23) {
                String str2 = "ro.mitv.product.customer";
                // A missing panel size reads as 0, which matches none of the size branches.
                int i3 = SystemProperties.getInt("ro.boot.mi.panel_size", 0);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("panelSize ");
                sb2.append(i3);
                Log.d("mitv.os.MitvSystem ", sb2.toString());
                String str3 = SystemProperties.get(str2);
                String str4 = SystemProperties.get("ro.product.model");
                if (productCode == 18) {
                    if (str3.equalsIgnoreCase("pptv")) {
                        if (i3 == 32) {
                            platformId = 621;
                        } else if (i3 == 43) {
                            platformId = 622;
                        } else if (i3 == 55) {
                            platformId = 623;
                        }
                    } else if (str4.equalsIgnoreCase("MiTV4C")) {
                        if (i3 == 43) {
                            platformId = 626;
                        } else if (i3 == 55) {
                            platformId = 627;
                        }
                    } else if (i3 == 32) {
                        platformId = 620;
                    } else {
                        // Falls back to the id written in ro.mitv.product.platformid, if the
                        // property parses.
                        loadPlatformFromProperty();
                    }
                } else if (productCode == 24) {
                    String str5 = "ro.boot.platform_id";
                    String str6 = SystemProperties.get(str5);
                    // An explicit ro.boot.platform_id overrides the panel-size rules for these
                    // ids. For 641, 642 and 648, it applies only together with the matching panel
                    // size.
                    if ("647".equalsIgnoreCase(str6)) {
                        platformId = 647;
                    } else if ("650".equalsIgnoreCase(str6)) {
                        platformId = 650;
                    } else if ("651".equalsIgnoreCase(str6)) {
                        platformId = 651;
                    } else if ("654".equalsIgnoreCase(str6)) {
                        platformId = 654;
                    } else if ("655".equalsIgnoreCase(str6)) {
                        platformId = 655;
                    } else {
                        if (i3 == 50) {
                            platformId = "641".equalsIgnoreCase(str6) ? 641 : 630;
                        } else if (i3 == 49) {
                            platformId = 631;
                        } else if (i3 == 55) {
                            platformId = "642".equalsIgnoreCase(str6) ? 642 : "1".equalsIgnoreCase(SystemProperties.get("ro.boot.curved")) ? 639 : 632;
                        } else if (i3 == 32) {
                            platformId = str3.equalsIgnoreCase("pptv") ? 643 : 634;
                        } else if (i3 == 43) {
                            if ("648".equalsIgnoreCase(str6)) {
                                platformId = 648;
                            } else if (str3.equalsIgnoreCase("pptv")) {
                                platformId = 645;
                            } else if ("3840x2160".equalsIgnoreCase(SystemProperties.get("ro.boot.mi.panel_resolution"))) {
                                platformId = 640;
                            } else {
                                platformId = 635;
                            }
                        } else if (i3 == 65) {
                            platformId = 636;
                        } else if (i3 == 40) {
                            platformId = 638;
                        }
                    }
                } else if (productCode == 31) {
                    platformId = 649;
                } else if (productCode == 25) {
                    if (i3 == 32) {
                        platformId = "1".equalsIgnoreCase(SystemProperties.get("ro.boot.hardware_version")) ? 644 : 633;
                    }
                } else if (productCode == 30) {
                    platformId = 652;
                } else if (productCode == 22) {
                    platformId = 803;
                } else if (productCode == 29) {
                    platformId = 653;
                } else if (productCode == 23) {
                    if (str4.equalsIgnoreCase("MiBOX4C")) {
                        platformId = 212;
                    } else if (str4.equalsIgnoreCase("MiBOX4")) {
                        platformId = 213;
                    }
                } else if (productCode == 21) {
                    platformId = i3 == 32 ? 801 : 802;
                } else if (productCode == 26) {
                    String str7 = "ro.mitv.region";
                    String str8 = SystemProperties.get(str7);
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("region ");
                    sb3.append(str8);
                    Log.d(str, sb3.toString());
                    if (str8.equalsIgnoreCase("ina")) {
                        if (i3 == 32) {
                            platformId = 804;
                        } else if (i3 == 43) {
                            platformId = 806;
                        } else if (i3 == 55) {
                            platformId = 810;
                        }
                    } else if (i3 == 32) {
                        platformId = 805;
                    } else if (i3 == 43) {
                        platformId = 807;
                    } else if (i3 == 49) {
                        platformId = 808;
                    } else if (i3 == 55) {
                        platformId = 809;
                    }
                } else if (productCode == 28) {
                    platformId = 214;
                } else if (productCode == 13) {
                    if (i3 == 75) {
                        platformId = 637;
                    } else {
                        loadPlatformFromProperty();
                    }
                } else if (productCode == 27) {
                    platformId = 646;
                } else {
                    loadPlatformFromProperty();
                }
                if (platformId > 0) {
                    StringBuilder sb4 = new StringBuilder();
                    sb4.append("getPlatform android 6.0");
                    sb4.append(platformId);
                    Log.d(str, sb4.toString());
                    return platformId;
                }
            }
            if (productCode == 0) {
                platformId = 204;
            } else if (productCode == 1) {
                platformId = 601;
            } else if (productCode == 4) {
                if (ProductProfile.getRegionCode() == 1) {
                    platformId = 702;
                } else {
                    platformId = 602;
                }
            } else if (productCode == 2) {
                platformId = 205;
            } else if (productCode == 3) {
                int regionCode = ProductProfile.getRegionCode();
                if (regionCode == 1) {
                    platformId = 506;
                } else if (regionCode == 2) {
                    platformId = 508;
                } else {
                    String str9 = android.os.Build.PRODUCT;
                    if (str9 != null && str9.contains("gitv")) {
                        // z is still false at this point, because it is only set here and at the
                        // MODEL check, in separate branches.
                        z = true;
                    }
                    platformId = z ? 208 : 206;
                }
            } else if (productCode == 5) {
                if (ProductProfile.getRegionCode() == 1) {
                    platformId = 507;
                } else {
                    platformId = 207;
                }
            } else if (productCode == 6) {
                if ("48".equals(SystemProperties.get("ro.boot.mi.panel_size"))) {
                    platformId = 612;
                } else if ("1".equals(SystemProperties.get("ro.boot.chiptype"))) {
                    platformId = 609;
                } else {
                    platformId = 603;
                }
            } else if (productCode == 7) {
                if (ProductProfile.getRegionCode() == 1) {
                    platformId = 704;
                } else {
                    String str10 = android.os.Build.MODEL;
                    if (str10 != null && str10.contains("48")) {
                        z = true;
                    }
                    if (z) {
                        platformId = 605;
                    } else {
                        platformId = 604;
                    }
                }
            } else if (productCode == 8) {
                String str11 = SystemProperties.get("ro.boot.xiaomipanel");
                // Any value other than exactly "true" selects 607. Unknown panel types under the
                // Xiaomi panel default to 606.
                if (str11 == null || !str11.equals("true")) {
                    platformId = 607;
                } else {
                    String str12 = SystemProperties.get("ro.panel.type");
                    StringBuilder sb6 = new StringBuilder();
                    sb6.append("ro.panel.type ");
                    sb6.append(str12);
                    Log.d("mitv.os", sb6.toString());
                    if ("15".equals(str12) || "16".equals(str12)) {
                        platformId = 606;
                    } else if ("17".equals(str12)) {
                        platformId = 608;
                    } else if ("18".equals(str12)) {
                        platformId = 610;
                    } else if ("19".equals(str12)) {
                        platformId = 611;
                    } else {
                        platformId = 606;
                    }
                }
            } else if (productCode == 9) {
                platformId = 209;
            } else if (productCode == 10) {
                platformId = 210;
            } else if (productCode == 11) {
                platformId = 209;
            } else if (productCode == 12) {
                platformId = 613;
            } else if (productCode == 13) {
                platformId = 614;
            } else if (productCode == 14) {
                platformId = 615;
            }
            StringBuilder sb7 = new StringBuilder();
            sb7.append("getPlatform ");
            sb7.append(platformId);
            Log.d(str, sb7.toString());
        } else {
            StringBuilder sb8 = new StringBuilder();
            sb8.append("getPlatform return ");
            sb8.append(platformId);
            Log.d(str, sb8.toString());
        }
        return platformId;
    }

    /**
     * Parse errors are ignored, leaving platformId unchanged.
     */
    private static void loadPlatformFromProperty() {
        String str = SystemProperties.get("ro.mitv.product.platformid");
        if (str != null && !str.isEmpty()) {
            try {
                platformId = Integer.valueOf(str).intValue();
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Same contract as md5String, but with SHA-1.
     */
    private static String sha1String(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        return sha1Bytes(str.getBytes());
    }

    private static String sha1Bytes(byte[] bArr) {
        String str = "";
        if (bArr == null) {
            return str;
        }
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA-1");
            instance.reset();
            instance.update(bArr);
            return toHex(instance.digest());
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Lower-case hex with two digits per byte, e.g. byte -1 becomes 255 and then "ff", and byte 10
     * becomes "a", padded to "0a". A 20-byte SHA-1 gives 40 characters and MD5 gives 32.
     */
    private static String toHex(byte[] bArr) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bArr) {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("");
            sb2.append(Integer.toHexString(b & 255));
            String sb3 = sb2.toString();
            while (sb3.length() < 2) {
                StringBuilder sb4 = new StringBuilder();
                sb4.append("0");
                sb4.append(sb3);
                sb3 = sb4.toString();
            }
            sb.append(sb3);
        }
        return sb.toString();
    }
}
