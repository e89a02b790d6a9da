/*
 * Parses a list of configuration versions from a response. Byte 2 holds the count, and that many
 * one-byte versions follow it. A failed response gives an empty list.
 */
package com.ralrevio.connector.packets.dcp.response;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.dcp.DCP_Packet;

import java.util.Arrays;

public class DCPR_ConfigVersionsPacket extends DCPR_Packet {

    private final int[] versions;

    public DCPR_ConfigVersionsPacket(byte[] value, DCPR_RspCode rspCode) {
        super(Packet.Type.DCPR_ConfigVersionsPacket, rspCode);

        if (successfull()) {
            int index = 2;
            // A payload of [a, b, 2, 5, 7] gives a count of 2 and versions {5, 7}; a count larger
            // than the remaining bytes makes the reads run past the array.
            int count = Decode.uint8(value[index++]);
            versions = new int[count];

            for (int i = 0; i < count; i++) {
                versions[i] = Decode.uint8(value[index++]);
            }
        } else {
            versions = new int[0];
        }
    }

    public int getVersionsCount() {
        return versions.length;
    }

    public int getVersion(int index) {
        // The index is not range-checked here; indexes outside 0 to getVersionsCount() - 1 throw
        // from the array access.
        return versions[index];
    }

    public int[] getVersions() {
        // A copy is returned, so callers cannot change the stored versions.
        return Arrays.copyOf(versions, versions.length);
    }

    @Override
    public String toString() {
        return "DCPR_ConfigVersionsPacket [versions=" + Arrays.toString(versions) + ", getRspCode()=" + getRspCode() + "]";
    }

    public static byte[] encodeRequest() {
        return new byte[] { DCP_Packet.DCP_OpCode.GET_CONFIG_VERSIONS.getCode() };
    }
}
