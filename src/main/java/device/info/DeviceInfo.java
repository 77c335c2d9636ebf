/*
 * Derives device identifiers from system properties, sysfs files and Settings.Secure: a trimmed
 * lowercase MAC address, an MD5 hex of it, a SHA-1 anonymous id, and a numeric platform id.
 * getDeviceMac is the root: getMacHash and getAnonymousId hash its result, and on releases before
 * P it calls getPlatform to pick a MAC source. Results are cached in static fields only when the
 * MAC or hash is non-empty, or the platform id is positive, so a failed lookup is retried on the
 * next call. Hex output for both digests comes from the shared toHex helper.
 */
package device.info;

import android.content.Context;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import file.util.FileUtils;

import java.security.MessageDigest;

public class DeviceInfo {
    /**
     * Cached MD5 hex of the MAC, stored by getMacHash only when non-empty; two threads may both
     * compute it before either stores it.
     */
    private static volatile String macHash = null;
    /**
     * Trimmed, lowercase MAC cached by getDeviceMac; stays null until a lookup yields non-empty
     * text.
     */
    private static volatile String mac = null;
    /**
     * Resolved platform id; -1, or any value <= 0, means unresolved and makes getPlatform
     * recompute.
     */
    static int  platformId          = -1;

    /**
     * Returns the SHA-1 hex of MAC + android_id + salt. It returns "" when no MAC is found, without
     * reading android_id. A null android_id or salt is appended as the text "null".
     */
    public static String getAnonymousId(Context context, String salt) {
        // The MAC arrives trimmed and lowercased, so the digest input does not vary with the case
        // the source used.
        String deviceMac = getDeviceMac();
        String deviceHash = "";
        if (deviceMac != null && deviceMac.length() > 0) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            deviceHash = sha1String(deviceMac + androidId + salt);
            Log.d("getSHA1", "anonymousId " + deviceHash);
        }
        return deviceHash;
    }

    /**
     * Returns the 32-char lowercase MD5 hex of getDeviceMac(), or "" when no MAC is found; an
     * empty result is not cached, so each later call repeats the MAC lookup.
     */
    public static String getMacHash() {
        String hash = macHash;
        if (hash == null || hash.length() == 0) {
            hash = md5String(getDeviceMac());
            if (hash != null && hash.length() > 0) {
                macHash = hash;
            }
        }
        return hash;
    }

    /**
     * Looks up the MAC once and caches it when non-empty; the result may be empty when no source
     * yields text, in which case nothing is stored.
     */
    public static String getDeviceMac() {
        String deviceMac = mac;
        if (deviceMac == null || deviceMac.length() == 0) {
            int sdkInt = Build.VERSION.SDK_INT;
            Log.d("MitvSystem", "getDeviceMac android.os.Build.VERSION.SDK_INT = " + sdkInt);
            // From Android P on, only ro.boot.mac is read and none of the product rules below
            // apply.
            if (sdkInt >= Build.VERSION_CODES.P) {
                deviceMac = SystemProperties.get("ro.boot.mac");
            } else {
                // true when the wired (eth0) address should be used
                boolean useWired = true;
                // TV products keep wired unless their group is 19 or 29; other products keep it
                // only for groups 0 and 2, so e.g. a non-TV product in group 5 ends with useWired
                // false.
                if (ProductProfile.isTvProduct()) {
                    if (ProductProfile.getProductGroup() == 19 || ProductProfile.getProductGroup() == 29) {
                        useWired = false;
                    }
                } else if (!(ProductProfile.getProductGroup() == 0 || 2 == ProductProfile.getProductGroup())) {
                    useWired = false;
                }
                // Called even when group 20 wins below, so it also fills the platformId cache as a
                // side effect.
                int platform = getPlatform();
                // Order matters: group 20 overrides the platform check, which overrides useWired;
                // e.g. platform 212 reads wlan0 even when useWired is true.
                if (ProductProfile.getProductGroup() == 20) {
                    deviceMac = SystemProperties.get("persist.service.bdroid.bdaddr");
                } else if (platform == 212 || platform == 214) {
                    deviceMac = FileUtils.readFile("/sys/class/net/wlan0/address");
                } else if (useWired) {
                    deviceMac = FileUtils.readFile("/sys/class/net/eth0/address");
                } else {
                    deviceMac = SystemProperties.get("ro.boot.btmac");
                    Log.d("MitvSystem", "use bluetooth mac");
                }
            }
            // Trimming drops surrounding whitespace such as the newline readFile keeps from a
            // sysfs file, and lowercasing makes hashes of one MAC match whatever case its source
            // used.
            if (deviceMac != null && deviceMac.length() > 0) {
                deviceMac = deviceMac.trim().toLowerCase();
                mac = deviceMac;
            }
        }
        Log.d("MitvSystem", "getDeviceMac return " + deviceMac);
        return deviceMac;
    }

    /**
     * Hashes the default-charset bytes of text; null or empty text yields "" rather than the
     * digest of an empty input.
     */
    private static String md5String(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return md5Bytes(text.getBytes());
    }

    private static String md5Bytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // Any failure, including an unavailable algorithm, becomes "", so callers see it as no
        // hash.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(bytes);
            return toHex(digest.digest());
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Maps the product code, plus panel size and other boot properties, to a platform id cached in
     * platformId. From Android M on, a newer table runs first and its result is returned if
     * positive; otherwise, and on older releases, the legacy table runs. If neither table matches,
     * platformId keeps its prior value, often -1, and the whole lookup repeats on the next call.
     */
    public static int getPlatform() {
        String tag = "mitv.os.MitvSystem";
        Log.d(tag, "getPlatform");
        if (platformId <= 0) {
            int productCode = ProductProfile.getProductCode();
            Log.d("mitv.os.MitvSystem ", "product is " + productCode);
            int sdkInt = Build.VERSION.SDK_INT;
            boolean variant = false;
            // panelSize defaults to 0 when the property is absent, so every size-specific branch
            // is skipped.
            if (sdkInt >= Build.VERSION_CODES.M) {
                int panelSize = SystemProperties.getInt("ro.boot.mi.panel_size", 0);
                Log.d("mitv.os.MitvSystem ", "panelSize " + panelSize);
                String customer = SystemProperties.get("ro.mitv.product.customer");
                String model = SystemProperties.get("ro.product.model");
                // Example: product 18 with customer "pptv" and panel 43 gives 622; with panel 40
                // no id is set and the property is not consulted, so control falls to the legacy
                // table, which has no entry for 18.
                if (productCode == 18) {
                    if (customer.equalsIgnoreCase("pptv")) {
                        if (panelSize == 32) {
                            platformId = 621;
                        } else if (panelSize == 43) {
                            platformId = 622;
                        } else if (panelSize == 55) {
                            platformId = 623;
                        }
                    } else if (model.equalsIgnoreCase("MiTV4C")) {
                        if (panelSize == 43) {
                            platformId = 626;
                        } else if (panelSize == 55) {
                            platformId = 627;
                        }
                    } else if (panelSize == 32) {
                        platformId = 620;
                    } else {
                        loadPlatformFromProperty();
                    }
                } else if (productCode == 24) {
                    // An exact boot platform id of 647, 650, 651, 654 or 655 wins; otherwise panel
                    // size picks the id, and 641, 642 and 648 are honoured only with their
                    // matching sizes of 50, 55 and 43.
                    String bootPlatformId = SystemProperties.get("ro.boot.platform_id");
                    if ("647".equalsIgnoreCase(bootPlatformId)) {
                        platformId = 647;
                    } else if ("650".equalsIgnoreCase(bootPlatformId)) {
                        platformId = 650;
                    } else if ("651".equalsIgnoreCase(bootPlatformId)) {
                        platformId = 651;
                    } else if ("654".equalsIgnoreCase(bootPlatformId)) {
                        platformId = 654;
                    } else if ("655".equalsIgnoreCase(bootPlatformId)) {
                        platformId = 655;
                    } else {
                        if (panelSize == 50) {
                            platformId = "641".equalsIgnoreCase(bootPlatformId) ? 641 : 630;
                        } else if (panelSize == 49) {
                            platformId = 631;
                        } else if (panelSize == 55) {
                            // Example: no matching boot id, panel 55 and ro.boot.curved "1" gives
                            // 639; curved unset gives 632.
                            platformId = "642".equalsIgnoreCase(bootPlatformId) ? 642 : "1".equalsIgnoreCase(SystemProperties.get("ro.boot.curved")) ? 639 : 632;
                        } else if (panelSize == 32) {
                            platformId = customer.equalsIgnoreCase("pptv") ? 643 : 634;
                        } else if (panelSize == 43) {
                            if ("648".equalsIgnoreCase(bootPlatformId)) {
                                platformId = 648;
                            } else if (customer.equalsIgnoreCase("pptv")) {
                                platformId = 645;
                            } else if ("3840x2160".equalsIgnoreCase(SystemProperties.get("ro.boot.mi.panel_resolution"))) {
                                platformId = 640;
                            } else {
                                platformId = 635;
                            }
                        } else if (panelSize == 65) {
                            platformId = 636;
                        } else if (panelSize == 40) {
                            platformId = 638;
                        }
                    }
                } else if (productCode == 31) {
                    platformId = 649;
                } else if (productCode == 25) {
                    if (panelSize == 32) {
                        platformId = "1".equalsIgnoreCase(SystemProperties.get("ro.boot.hardware_version")) ? 644 : 633;
                    }
                } else if (productCode == 30) {
                    platformId = 652;
                } else if (productCode == 22) {
                    platformId = 803;
                } else if (productCode == 29) {
                    platformId = 653;
                } else if (productCode == 23) {
                    if (model.equalsIgnoreCase("MiBOX4C")) {
                        platformId = 212;
                    } else if (model.equalsIgnoreCase("MiBOX4")) {
                        platformId = 213;
                    }
                } else if (productCode == 21) {
                    platformId = panelSize == 32 ? 801 : 802;
                } else if (productCode == 26) {
                    // Region "ina" (any case) has its own ids for 32, 43 and 55; other regions use
                    // 805 to 809 by size, and a 49-inch set in "ina" gets no id here.
                    String region = SystemProperties.get("ro.mitv.region");
                    Log.d(tag, "region " + region);
                    if (region.equalsIgnoreCase("ina")) {
                        if (panelSize == 32) {
                            platformId = 804;
                        } else if (panelSize == 43) {
                            platformId = 806;
                        } else if (panelSize == 55) {
                            platformId = 810;
                        }
                    } else if (panelSize == 32) {
                        platformId = 805;
                    } else if (panelSize == 43) {
                        platformId = 807;
                    } else if (panelSize == 49) {
                        platformId = 808;
                    } else if (panelSize == 55) {
                        platformId = 809;
                    }
                } else if (productCode == 28) {
                    platformId = 214;
                } else if (productCode == 13) {
                    // Product 13 without a 75-inch panel and without a usable property falls
                    // through to the legacy table, where it becomes 614.
                    if (panelSize == 75) {
                        platformId = 637;
                    } else {
                        loadPlatformFromProperty();
                    }
                } else if (productCode == 27) {
                    platformId = 646;
                } else {
                    loadPlatformFromProperty();
                }
                // Only a positive id returns early; a missing or non-positive one, e.g. a property
                // parsed as 0, lets the legacy table run.
                if (platformId > 0) {
                    Log.d(tag, "getPlatform android 6.0" + platformId);
                    return platformId;
                }
            }
            // Legacy table, reached before Android M or when the newer table found nothing;
            // product codes without an entry leave platformId unchanged.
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
                    String product = Build.PRODUCT;
                    if (product != null && product.contains("gitv")) {
                        // variant is still false at this point, because it is only set here and
                        // at the MODEL check, in separate branches.
                        variant = true;
                    }
                    platformId = variant ? 208 : 206;
                }
            } else if (productCode == 5) {
                if (ProductProfile.getRegionCode() == 1) {
                    platformId = 507;
                } else {
                    platformId = 207;
                }
            } else if (productCode == 6) {
                // Panel size is compared here as the string "48", unlike the integer read in the
                // newer table.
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
                    String buildModel = Build.MODEL;
                    if (buildModel != null && buildModel.contains("48")) {
                        variant = true;
                    }
                    if (variant) {
                        platformId = 605;
                    } else {
                        platformId = 604;
                    }
                }
            } else if (productCode == 8) {
                // Any value other than exactly "true" (case-sensitive) gives 607; with "true",
                // panel types 15, 16 and any unrecognised type all give 606.
                String xiaomiPanel = SystemProperties.get("ro.boot.xiaomipanel");
                if (xiaomiPanel == null || !xiaomiPanel.equals("true")) {
                    platformId = 607;
                } else {
                    String panelType = SystemProperties.get("ro.panel.type");
                    Log.d("mitv.os", "ro.panel.type " + panelType);
                    if ("15".equals(panelType) || "16".equals(panelType)) {
                        platformId = 606;
                    } else if ("17".equals(panelType)) {
                        platformId = 608;
                    } else if ("18".equals(panelType)) {
                        platformId = 610;
                    } else if ("19".equals(panelType)) {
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
            Log.d(tag, "getPlatform " + platformId);
        } else {
            // Cached path: platformId is already positive and is returned without reading any
            // property.
            Log.d(tag, "getPlatform return " + platformId);
        }
        return platformId;
    }

    /**
     * Parses ro.mitv.product.platformid into platformId; an empty or non-numeric value leaves the
     * current value, and a parsed value of 0 or below still counts as unresolved in getPlatform.
     */
    private static void loadPlatformFromProperty() {
        String value = SystemProperties.get("ro.mitv.product.platformid");
        if (value != null && !value.isEmpty()) {
            try {
                platformId = Integer.parseInt(value);
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Same contract as md5String but with SHA-1, giving 40 hex characters; null or empty text
     * gives "".
     */
    private static String sha1String(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return sha1Bytes(text.getBytes());
    }

    private static String sha1Bytes(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(bytes);
            return toHex(digest.digest());
        } catch (Exception unused) {
            return "";
        }
    }

    /**
     * Masks each signed byte to 0-255 and left-pads to two digits, e.g. -1 becomes "ff" and 10
     * becomes "0a", so the output is lowercase hex twice as long as the input.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            String hex = Integer.toHexString(b & 255);
            while (hex.length() < 2) {
                hex = "0" + hex;
            }
            sb.append(hex);
        }
        return sb.toString();
    }
}
