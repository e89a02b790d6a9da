/*
 * Keeps a process-wide set of feature switches that callers turn on or off with a UUID string, and
 * uses them to decide whether a firmware check or upgrade is allowed for a product type. enable
 * and disable parse the key, match it against the bit pair stored in each Type constant, and add
 * the match to or remove it from the shared enabled set. isEnabled combines that set with each
 * constant's built-in default. The two firmware queries pass only when both an SDK switch and a
 * product switch are on.
 */
package com.ralrevio.connector.util;

import android.os.Build;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.conn.connections.params.ProductType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/**
 * Feature switches that can be enabled or disabled at runtime with a UUID key.
 */
public class Features {

    /**
     * Product types listed here pass the product stage of both firmware queries without a switch
     * of their own, but they still need the SDK-stage switch.
     */
    private static final List<ProductType> WAHOO_WHITELIST = Arrays.asList(
            ProductType.WAHOO_BLUEHR,
            ProductType.WAHOO_BLUESC,
            ProductType.WAHOO_KICKR,
            ProductType.WAHOO_KICKR_SNAP,
            ProductType.WAHOO_RFLKT,
            ProductType.WAHOO_RFLKT_PLUS,
            ProductType.WAHOO_RPM,
            ProductType.WAHOO_TICKR,
            ProductType.WAHOO_TICKR_RUN,
            ProductType.WAHOO_RPM_SPEED,
            ProductType.WAHOO_TICKR_X,
            ProductType.GENERIC_FITNESS_EQUIPMENT,
            ProductType.WAHOO_BOLT_MINI);

    /**
     * Each constant holds the two 64-bit halves of the UUID key that toggles it, and whether it
     * counts as on without any enable call.
     */
    public enum Type {
        ADMIN_CONFIRMED_CONNECTION(-1103833908732997767L, -8710451073919780998L),

        CAPABILITY_ACTIVITY_CONTROL(3761145933074091707L, -8189751482489104807L),
        CAPABILITY_ACTIVITY_DOWNLOAD(-7305784984221300057L, -6277331563546454725L),
        CAPABILITY_RUN_CALIBRATION(-7255573812032485650L, -4825717056596255343L),

        FIRMWARE_CHECK_BOISE(-5200240040847194946L, -7589426694826824729L, true),
        FIRMWARE_CHECK_ECHO(-8700678627895980936L, -8298329280379210159L, true),
        FIRMWARE_CHECK_POST_SDK18(-2893291087089415764L, -5417772219284120659L, true),
        FIRMWARE_CHECK_PRE_SDK18(-8337533708643775205L, -5718415662620916654L),
        FIRMWARE_CHECK_STAGES(5071738535393707105L, -7951345257460414717L),

        FIRMWARE_UPGRADE_BOISE(-4973781321757408785L, -5824280677894357784L),
        FIRMWARE_UPGRADE_ECHO(1515615806847141765L, -5075856844903900190L),
        FIRMWARE_UPGRADE_POST_SDK18(2742998735735440036L, -7734123329851310238L),
        FIRMWARE_UPGRADE_PRE_SDK18(-4170584839552348652L, -5897920285843409830L),
        FIRMWARE_UPGRADE_STAGES(1712944628979876766L, -6696989852494188351L),

        ENABLE_SIM_STACK(-3094825951671466142L, -4847762715712822423L),
        BTLE_SINGLE_SCAN(-3771155207610676178L, -6664353600777604708L),
        DEVICE_BOLT(-7474668565058010365L, -5926788005308557597L),
        DISABLE_ANT_STACK(1053306212572349368L, -8975285064585178214L),
        DISABLE_BTLE_STACK(8472666754823963687L, -5669685284814480703L),
        ENABLE_SHIMANO(1962994090029305295L, -5372170718078680724L);

        /**
         * Cached once because values() returns a new array on each call; enable and disable scan
         * it in declaration order and stop at the first match.
         */
        public final static Type[] VALUES = Type.values();

        private final long msb;
        private final long lsb;
        private final boolean enabledByDefault;

        Type(long msb, long lsb) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = false;
        }

        Type(long msb, long lsb, boolean enabledByDefault) {
            this.msb = msb;
            this.lsb = lsb;
            this.enabledByDefault = enabledByDefault;
        }

        private boolean isEnabledByDefault() {
            return enabledByDefault;
        }

        /**
         * Both the high and low 64 bits of the parsed key must equal this constant's pair; a key
         * that differs in either half matches nothing.
         */
        private boolean uuidMatch(UUID uuid) {
            return uuid.getMostSignificantBits() == msb && uuid.getLeastSignificantBits() == lsb;
        }
    }

    private final static Logger L = new Logger("Features");

    /**
     * Starts empty on each process start and holds only the switches turned on through enable.
     */
    private final static EnumSet<Type> enabled = EnumSet.noneOf(Type.class);

    /**
     * Trims surrounding whitespace, parses the key as a UUID and adds the first matching constant.
     * Returns false when a well-formed key matches nothing, and also when parsing throws on a
     * malformed string or a null key, because the exception is caught and logged. Enabling a
     * switch that is already on still returns true.
     */
    public static boolean enable(String key) {
        try {
            final UUID keyUuid = UUID.fromString(key.trim());
            for (Type type : Type.VALUES) {
                if (type.uuidMatch(keyUuid)) {
                    enabled.add(type);
                    L.i("enable", type);
                    return true;
                }
            }
            L.e("enable unrecognized key", key);
        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static boolean disable(String key) {
        try {
            final UUID keyUuid = UUID.fromString(key.trim());
            for (Type type : Type.VALUES) {
                if (type.uuidMatch(keyUuid)) {
                    enabled.remove(type);
                    L.i("disable", type);
                    return true;
                }
            }
            L.e("enable unrecognized key", key);
        } catch (Exception e) {
            L.e("enable", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True if the constant is on by default or was enabled, so disable cannot turn off the three
     * firmware-check constants that are built with true.
     */
    public static boolean isEnabled(Type types) {
        return types.isEnabledByDefault() || enabled.contains(types);
    }

    public static boolean isFirmwareUpgradeEnabled(ProductType productType) {
        // API level 19 and above is gated by the POST_SDK18 switch, and 18 and below by the
        // PRE_SDK18 one.
        final boolean sdkGreaterThan18 = Build.VERSION.SDK_INT > 18;

        boolean sdkEnabled = false;

        if (sdkGreaterThan18 && isEnabled(Type.FIRMWARE_UPGRADE_POST_SDK18)) {
            sdkEnabled = true;
        } else if (!sdkGreaterThan18 && isEnabled(Type.FIRMWARE_UPGRADE_PRE_SDK18)) {
            sdkEnabled = true;
        }

        if (!sdkEnabled) {
            L.i("isUpgradeEnabled upgrade not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        boolean productTypeEnabled = false;

        // The three non-whitelisted types each need their own upgrade switch; any other type, or
        // null, gives false. Example: on API level 21 with FIRMWARE_UPGRADE_POST_SDK18 enabled,
        // MAGELLAN_ECHO gives false unless FIRMWARE_UPGRADE_ECHO is also enabled.
        if (WAHOO_WHITELIST.contains(productType)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_UPGRADE_ECHO)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_UPGRADE_BOISE)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_UPGRADE_STAGES)) {
            productTypeEnabled = true;
        }

        if (productTypeEnabled) {
            L.i("isUpgradeEnabled upgrade enabled for productType", productType);
            return true;
        } else {
            L.i("isUpgradeEnabled upgrade not enabled for productType", productType);
            return false;
        }
    }

    /**
     * Same two-stage test as the upgrade query, but with the check switches, and their defaults
     * differ. On API level 19 and above, whitelisted types, MAGELLAN_ECHO and MAGELLAN_BOISE
     * return true without any enable call, while STAGES_POWER still needs FIRMWARE_CHECK_STAGES.
     * On level 18 and below, FIRMWARE_CHECK_PRE_SDK18 must be enabled first.
     */
    public static boolean isFirmwareCheckEnabled(ProductType productType) {
        final boolean sdkGreaterThan18 = Build.VERSION.SDK_INT > 18;

        boolean sdkEnabled = false;

        if (sdkGreaterThan18 && isEnabled(Type.FIRMWARE_CHECK_POST_SDK18)) {
            sdkEnabled = true;
        } else if (!sdkGreaterThan18 && isEnabled(Type.FIRMWARE_CHECK_PRE_SDK18)) {
            sdkEnabled = true;
        }

        if (!sdkEnabled) {
            L.i("isCheckEnabled check not enabled for SDK", Build.VERSION.SDK_INT);
            return false;
        }

        boolean productTypeEnabled = false;

        if (WAHOO_WHITELIST.contains(productType)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.MAGELLAN_ECHO && isEnabled(Type.FIRMWARE_CHECK_ECHO)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.MAGELLAN_BOISE && isEnabled(Type.FIRMWARE_CHECK_BOISE)) {
            productTypeEnabled = true;
        } else if (productType == ProductType.STAGES_POWER && isEnabled(Type.FIRMWARE_CHECK_STAGES)) {
            productTypeEnabled = true;
        }

        if (productTypeEnabled) {
            L.i("isCheckEnabled check enabled for productType", productType);
            return true;
        } else {
            L.i("isCheckEnabled check not enabled for productType", productType);
            return false;
        }
    }
}
