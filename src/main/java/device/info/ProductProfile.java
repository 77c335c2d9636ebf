/*
 * Identifies the device's product, region and category from Build.PRODUCT and system properties.
 * The static initializer runs once, when the class is first used. It reads the region property,
 * then matches the lowercased product name against substrings to set productCode, and some "_hk"
 * names override regionCode. getProductCode, getProductGroup and getRegionCode return these cached
 * values. The category checks read ro.build.characteristics again on every call: isTvProduct calls
 * getProductCategory, which calls isTvCharacteristics.
 */
package device.info;

import android.os.Build;
import android.os.SystemProperties;
import android.util.Log;

import java.util.Locale;

/**
 * Provides hardware product related information.
 * Reads the build information and the System Properties
 * to find out what kind of Product the device running this application is.
 *
 */

public class ProductProfile {

    // Product Name Codes
    private static final int AUGUST_RUSH = 0;
    private static final int BRAVE_HEART = 1;
    private static final int CASABLANCA = 2;
    private static final int DREDD = 3;
    private static final int ENTRAPMENT = 4;
    private static final int FORREST_GUMP = 5;
    private static final int HANCOCK = 6;
    private static final int GLADIATOR = 7;
    private static final int INCEPTION = 8;
    private static final int JURASSIC_PARK = 9;

    private static final int KUNG_FU_PANDA = 10;
    private static final int LEON = 11;
    private static final int MISSION_IMPOSSIBLE = 12;
    private static final int PULP_FICTION = 13;
    private static final int NATIONAL_TREASURE = 14;
    private static final int QUEEN_CHRISTINA = 15;
    private static final int RAIN_MAN = 16;
    private static final int SEVEN_POUNDS = 17;
    private static final int MATRIX = 18;
    private static final int ZODIAC = 19;

    private static final int ME_TOO_TWO = 20;
    private static final int MAGNOLIA = 21;
    private static final int PACIFIC_RIM = 22;
    private static final int TRANSFORMERS = 23;
    private static final int XMEN = 24;
    private static final int V_FOR_VENDETTA = 25;
    private static final int DANGAL = 26;
    private static final int WATERLOO_BRIDGE = 27;
    private static final int DOLPHIN_ZORRO = 28;
    private static final int CONAN = 29;

    private static final int BATMAN = 30;
    /**
     * Kept apart from V_FOR_VENDETTA (25). The initializer tells the two apart by testing the
     * longer name "vforvendettas" first.
     */
    private static final int V_FOR_VENDETTAS = 31;

    // Product Category
    // 3 is only used when characteristics is tv
    private static final int PRODUCT_CATEGORY_TV = 1;
    private static final int PRODUCT_CATEGORY_4K_BOX = 2;
    private static final int PRODUCT_CATEGORY_BUILT_IN_PANEL = 3;
    private static final int PRODUCT_CATEGORY_BUILT_IN_PROJECTOR = 4;

    // Product Region Code
    private static final int REGION_GLOBAL = 0;
    private static final int REGION_HK = 1;
    private static final int REGION_TW = 2;
    private static final int REGION_SG = 3;
    private static final int REGION_MY = 4;
    private static final int REGION_IN = 5;
    private static final int REGION_PH = 6;
    private static final int REGION_ID = 7;

    /**
     * Stays REGION_GLOBAL when Build.PRODUCT is null, because the initializer skips
     * readRegionProperty in that case.
     */
    private static int regionCode = REGION_GLOBAL;
    /**
     * Stays -1 when Build.PRODUCT is null or no substring below matches; getProductGroup and
     * getProductCode pass -1 through unchanged.
     */
    private static int productCode = -1;

    static {
        String product = Build.PRODUCT;
        if (product != null) {
            // Matching is by substring in a fixed order, so the first test that hits decides the
            // code, and later tests can never hit for that name.
            String productName = product.toLowerCase(Locale.getDefault());

            // Read before the name tests so the "_hk" branches can overwrite it; a name like
            // "dredd_hk" yields REGION_HK even when ro.mitv.region is "tw".
            regionCode = readRegionProperty();
            if (productName.contains("augustrush")) {
                productCode = AUGUST_RUSH;
            } else if (productName.contains("braveheart")) {
                productCode = BRAVE_HEART;
            } else if (productName.contains("casablanca")) {
                productCode = CASABLANCA;
            } else if (productName.contains("dredd_hk")) {
                regionCode = REGION_HK;
                productCode = DREDD;
            } else if (productName.contains("dredd")) {
                productCode = DREDD;
            } else if (productName.contains("entrapment_hk")) {
                regionCode = REGION_HK;
                productCode = ENTRAPMENT;
            } else if (productName.contains("entrapment")) {
                productCode = ENTRAPMENT;
            } else if (productName.contains("forrestgump_hk")) {
                regionCode = REGION_HK;
                productCode = FORREST_GUMP;
            } else if (productName.contains("forrestgump")) {
                productCode = FORREST_GUMP;
            } else if (productName.contains("headon") || productName.contains("hancock")) {
                productCode = HANCOCK;
            } else if (productName.contains("gladiator_hk")) {
                regionCode = REGION_HK;
                productCode = GLADIATOR;
            } else if (productName.contains("gladiator")) {
                productCode = GLADIATOR;
            } else if (productName.contains("inception")) {
                productCode = INCEPTION;
            } else if (productName.contains("jurassicpark")) {
                productCode = JURASSIC_PARK;
            } else if (productName.contains("kungfupanda")) {
                productCode = KUNG_FU_PANDA;
            } else if (productName.contains("leon")) {
                productCode = LEON;
            } else if (productName.contains("missionimpossible")) {
                productCode = MISSION_IMPOSSIBLE;
            } else if (productName.contains("pulpfiction")) {
                productCode = PULP_FICTION;
            } else if (productName.contains("nationaltreasure")) {
                productCode = NATIONAL_TREASURE;
            } else if (productName.contains("queenchristina")) {
                productCode = QUEEN_CHRISTINA;
            } else if (productName.contains("rainman")) {
                productCode = RAIN_MAN;
            } else if (productName.contains("sevenpounds")) {
                productCode = SEVEN_POUNDS;
            } else if (productName.contains("matrix")) {
                productCode = MATRIX;
            } else if (productName.contains("zodiac")) {
                productCode = ZODIAC;
            } else if (productName.contains("me2")) {
                productCode = ME_TOO_TWO;
            } else if (productName.contains("magnolia")) {
                productCode = MAGNOLIA;
            } else if (productName.contains("pacificrim")) {
                productCode = PACIFIC_RIM;
            } else if (productName.contains("transformers")) {
                productCode = TRANSFORMERS;
            } else if (productName.contains("xmen")) {
                productCode = XMEN;
            } else if (productName.contains("vforvendettas")) {
                productCode = V_FOR_VENDETTAS;
            } else if (productName.contains("bennet") || productName.contains("vforvendetta")) {
                productCode = V_FOR_VENDETTA;
            } else if (productName.contains("dangal")) {
                productCode = DANGAL;
            } else if (productName.contains("waterloobridge")) {
                productCode = WATERLOO_BRIDGE;
            } else if (productName.contains("dolphin-zorro")) {
                productCode = DOLPHIN_ZORRO;
            } else if (productName.contains("conan")) {
                productCode = CONAN;
            } else if (productName.contains("batman")) {
                productCode = BATMAN;
            }
        }
    }

    /**
     * Get Product Category derived from ro.build.characteristics.
     *
     * @return Product Category: TV, 4K box, built in panel or built in projector
     */
    public static int getProductCategory() {
        // Kept as TV when the characteristics are tv but the SDK is below Lollipop, because the
        // inner branch is then skipped.
        int productCategory = PRODUCT_CATEGORY_TV;
        if (isTvCharacteristics()) {
            String characteristics = SystemProperties.get("ro.build.characteristics", "none");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Exact, case-sensitive match on the raw Build.PRODUCT, unlike the substring match
                // on the lowercased name in the initializer; "gladiator_hk" does not take this
                // branch.
                if ("gladiator".equals(Build.PRODUCT)) {
                    productCategory = PRODUCT_CATEGORY_TV;
                } else if (characteristics.indexOf("projector") > -1) {
                    productCategory = PRODUCT_CATEGORY_BUILT_IN_PROJECTOR;
                } else if ("true".equals(SystemProperties.get("ro.boot.mi.panel_buildin", "false"))) {
                    productCategory = PRODUCT_CATEGORY_TV;
                } else {
                    productCategory = PRODUCT_CATEGORY_BUILT_IN_PANEL;
                }
            }
        } else {
            // Any characteristics not judged tv, including the default "none" and "tv,stb", give
            // the 4K box category.
            productCategory = PRODUCT_CATEGORY_4K_BOX;
        }
        return productCategory;
    }

    /**
     * Get Product Group.
     *
     * @return Get Product Group
     */
    public static int getProductGroup(){
        // Mission Impossible and Pulp Fiction are grouped with Inception
        return (productCode==MISSION_IMPOSSIBLE||productCode==PULP_FICTION)
                ? INCEPTION : productCode;
    }

    /**
     * Get System Product Code a.k.a. Product Name Code.
     *
     * @return System Product Code a.k.a. Product Name Code
     */
    protected static int getProductCode() {
        // Returns the raw name code with no grouping, unlike getProductGroup; -1 means no match.
        return productCode;
    }

    /**
     * Get Region Code
     *
     * @return Region Code
     */
    public static int getRegionCode() {
        // Fixed once the static initializer has run; it reflects any "_hk" override rather than
        // only the property.
        return regionCode;
    }

    /**
     * Check if Product is a TV, a Built in Panel or a Built in Projector.
     *
     * @return True if Product is one of those categories, false otherwise.
     */
    public static boolean isTvProduct() {
        int productCategory = getProductCategory();
        // Logs at debug level on every call, under the tag "ProductSystem".
        Log.d("ProductSystem","isTvProduct productCategory " + productCategory);
        // getProductCategory returns one of four values, so this is false only for the 4K box. It
        // therefore gives the same answer as isTvCharacteristics.
        return  (productCategory == PRODUCT_CATEGORY_TV) || (productCategory == PRODUCT_CATEGORY_BUILT_IN_PANEL) || (productCategory == PRODUCT_CATEGORY_BUILT_IN_PROJECTOR);
    }

    /**
     * Check if product Characteristics are tv.
     *
     * @return True characteristics is tv, false otherwise.
     */
    public static boolean isTvCharacteristics() {
        String characteristics = SystemProperties.get("ro.build.characteristics", "none");
        // All three tests are substring searches on the whole property. For example, "tv,mbx"
        // gives hasTv and hasMbx both true.
        boolean hasStb = characteristics.indexOf("stb") > -1;
        boolean hasMbx = characteristics.indexOf("mbx") > -1;
        boolean hasTv  = characteristics.indexOf("tv") > -1;
        boolean isBox  = hasStb || hasMbx;
        // A box marker wins over "tv": "tv,stb" gives false and "tv" gives true. The default
        // "none" has no "tv", so a missing property gives false.
        return  hasTv && !isBox;
    }

    /**
     * Read the Region Code from the region system property.
     *
     * @return Region Code, global if the property is not recognised.
     */
    private static int readRegionProperty(){
        int region = REGION_GLOBAL;
        // Called without a default, so the null check below guards the case where get returns
        // null.
        String regionProperty = SystemProperties.get("ro.mitv.region");
        if (regionProperty != null) {
            // Lowercased so that values like "HK" and "hk" match the same branch.
            regionProperty = regionProperty.toLowerCase();
            if (regionProperty.equals("tw")) {
                region = REGION_TW;
            } else if (regionProperty.equals("hk")) {
                region = REGION_HK;
            } else if (regionProperty.equals("sg")) {
                region = REGION_SG;
            } else if (regionProperty.equals("my")) {
                region = REGION_MY;
            } else if (regionProperty.equals("in")) {
                region = REGION_IN;
            } else if (regionProperty.equals("ph")) {
                region = REGION_PH;
            } else if (regionProperty.equals("id")) {
                region = REGION_ID;
            }
        }
        // Any value not listed above leaves the region as REGION_GLOBAL.
        return region;
    }

}
