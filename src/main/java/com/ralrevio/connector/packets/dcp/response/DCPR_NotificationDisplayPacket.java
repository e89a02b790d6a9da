package com.ralrevio.connector.packets.dcp.response;

import android.util.SparseArray;

import com.ralrevio.common.display.DisplayConfiguration;
import com.ralrevio.common.display.DisplayElement;
import com.ralrevio.common.display.DisplayPage;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to a get or set notification display request; the device reports a single flags byte at
 * offset 2.
 */
public class DCPR_NotificationDisplayPacket extends DCPR_Packet {

    public enum DCPR_NotificationFlags {

        DCPR_Notification_Popup(1 << 0),
        DCPR_Notification_Count(1 << 1);

        private final byte code;

        DCPR_NotificationFlags(int code) {
            this.code = (byte) code;
        }

        public byte getCode() {
            return code;
        }

        /**
         * Keyed by the byte code, so each flag must keep a distinct single-bit value for lookups
         * to be unambiguous.
         */
        private static final SparseArray<DCPR_NotificationFlags> CODE_LOOKUP = new SparseArray<>();

        static {
            for (DCPR_NotificationFlags reg : values()) {
                CODE_LOOKUP.put(reg.getCode(), reg);
            }
        }

        /**
         * Returns null for any code that is not exactly one known flag, including combined bit
         * patterns.
         */
        public static DCPR_NotificationFlags fromCode(int code) {
            return CODE_LOOKUP.get(code);
        }
    }

    private final byte flags;

    public DCPR_NotificationDisplayPacket(byte[] notficationFlagsPacket, DCPR_RspCode rspCode) {
        super(Type.DCPR_NotificationDisplayPacket, rspCode);
        // The flags byte is only read on success; any other response code leaves flags at zero,
        // which reads as disabled.
        if (successfull()) {
            this.flags = notficationFlagsPacket[2];
        } else {
            this.flags = 0;
        }
    }

    /**
     * True if any flag bit is set, so a Count bit on its own also counts as enabled.
     */
    public boolean isEnabled() {
        return flags != 0;
    }

    @Override
    public String toString() {
        return "DCPR_NotificationDisplayPacket [enabled=" + flags + ", getRspCode()=" + getRspCode() + "]";
    }

    /**
     * Encode the notification dislpay packet for setting.
     *
     * If the enabled flag is false this command has the effect of disabling notifications.
     *
     * Beware that this configuration packet also programs the notification display for use with ANCS
     * by mapping in the notification count and notification icons on the configuration.
     *
     * So if the display configuration changes then this command may need to be called again to reprogram the
     * display otherwise the notification display may not work as expected.
     */
    public static byte[] encodeSetRequest(boolean enabled, DisplayConfiguration displayConfiguration) {
        List<Byte> packedData = new ArrayList<Byte>();
        packedData.add(DCP_OpCode.SET_NOTIFICATION_DISPLAY.getCode());

        // calculate flags
        byte notifCount = 0;
        // Popup is set whenever notifications are enabled; disabled sends zero flags and no
        // element entries.
        byte flags = enabled ? DCPR_NotificationFlags.DCPR_Notification_Popup.getCode() : 0x00;

        List<DisplayPage> pages = displayConfiguration.getPages();
        // find notification count and icon elements using key
        if (enabled) {
            for (DisplayPage page : pages) {
                List<DisplayElement> countDisplayElements = page.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.value");
                List<DisplayElement> iconDisplayElements = page.findElementsWithUpdateKey("ANCS_NOTIF_COUNT.icon");
                // Each page with a count element adds a triple of page key, count element key and
                // icon key.
                if (countDisplayElements != null && !countDisplayElements.isEmpty()) {
                    // The count is a byte, so more than 127 matching pages wraps negative and the
                    // Count flag would then be skipped.
                    notifCount++;
                    packedData.add((byte) page.getBinaryKey());
                    packedData.add((byte) countDisplayElements.get(0).getBinaryKey());
                    if (iconDisplayElements != null && !iconDisplayElements.isEmpty()) {
                        packedData.add((byte) iconDisplayElements.get(0).getBinaryKey());
                    } else {
                        packedData.add((byte) countDisplayElements.get(0).getBinaryKey());
                    }
                }
            }
        }

        // update flags and insert
        if (notifCount > 0) {
            flags |= DCPR_NotificationFlags.DCPR_Notification_Count.getCode();
        }
        // Both inserts go at index 1 after the opcode; inserting the count second pushes flags
        // right, giving opcode, count, flags, then triples. Two pages give 1 + 2 + 6 = 9 bytes.
        packedData.add(1, flags);

        // insert count ahead of the flags
        packedData.add(1, notifCount);

        // finish packing data
        byte[] data = new byte[packedData.size()];
        int i = 0;
        for (byte b : packedData) {
            data[i++] = b;
        }
        return data;
    }

    public static byte[] encodeGetRequest() {
        byte[] data = new byte[1];
        data[0] = DCP_OpCode.GET_NOTIFICATION_DISPLAY.getCode();
        return data;
    }
}
