/*
 * Buffers up to 1024 bytes of firmware code for one block at a 32-bit start address and encodes
 * the start and end packets that frame it. codeIndex is both the write count and the read cursor.
 * addByte advances it, so remainingBytes stays 0 after filling until resetCodePointer rewinds it,
 * and only then can copyBytes drain the block. The two flags record whether the start and end
 * packets have been encoded.
 */
package com.ralrevio.connector.firmware;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

import java.util.ArrayList;

class WBCodeBlock {

    private final ArrayList<Byte> code = new ArrayList<Byte>(1024);
    private int codeIndex = 0;
    private final long ulStartAddress;

    private boolean bStartSent, bEndSent;

    WBCodeBlock(long startAddress) {
        ulStartAddress = startAddress;
    }

    boolean hasRemainingBytes() {
        int cb = remainingBytes();
        return cb > 0;
    }

    private int remainingBytes() {
        // Right after filling, size minus codeIndex is 0, so the block reports no data until the
        // pointer is reset.
        return code.size() > 0 ? code.size() - codeIndex : 0;
    }

    private int remainingCapacity() {
        return 1024 - (length());
    }

    boolean hasRemainingCapacity() {
        int cb = remainingCapacity();
        return cb > 0;
    }

    /**
     * How much data has been appended?
     */
    int length() {
        return code.size();
    }

    /**
     * Append one byte to the code array.
     */
    boolean addByte(byte b) {
        // Returns false and stores nothing once 1024 bytes are held.
        boolean rc = hasRemainingCapacity();
        if (rc) {
            code.add(b);

            ++codeIndex;
        }
        return rc;
    }

    /**
     * Read bytes out of the code array.
     *
     * @param ibMax                maximum number of bytes to extract.
     * @param theTarget            array into which they should be placed.
     * @param targetStartingOffset offset in theTarget at which the bytes are placed.
     * @return an actual count of the bytes that were retrieved.
     */
    int copyBytes(int ibMax, byte[] theTarget, int targetStartingOffset) {
        // Clamps the request to what remains. A full 1024-byte block read 20 at a time gives 51
        // reads of 20, then 4, then 0. The target needs room for targetStartingOffset plus the
        // returned count.
        int n = remainingBytes();
        if (n <= ibMax) {
            ibMax = n;
        }
        if (ibMax > 0) {
            for (int i = 0; i < ibMax; i++) {
                theTarget[targetStartingOffset + i] = code.get(codeIndex++);
            }
        }
        return ibMax;
    }

    int encodeStartPacket(byte[] pkt) {
        pkt[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_START.getCode();
        // The address goes out little-endian after the opcode, 5 bytes in all; 0x00012000 is sent
        // as 00 20 01 00.
        pkt[1] = (byte) (ulStartAddress);
        pkt[2] = (byte) (ulStartAddress >> 8);
        pkt[3] = (byte) (ulStartAddress >> 16);
        pkt[4] = (byte) (ulStartAddress >> 24);

        bStartSent = true;

        return 5;
    }

    int encodeEndPacket(byte[] pkt) {
        int cb = length();
        pkt[0] = FCP_Packet.FCP_OpCode.DATA_BLOCK_END.getCode();
        // The block length goes out as 16-bit little-endian, so a full block of 1024 is sent as 00
        // 04.
        pkt[1] = (byte) (cb);
        pkt[2] = (byte) (cb >> 8);

        bEndSent = true;

        return 3;
    }

    /**
     * Also clears both sent flags, so the block can be framed and sent again from its first byte.
     */
    void resetCodePointer() {
        codeIndex = 0;
        bStartSent = bEndSent = false;
    }

    boolean isEndSent() {
        return bEndSent;
    }

    boolean isStartSent() {
        return bStartSent;
    }

    long getStartAddress() {
        return ulStartAddress;
    }
}
