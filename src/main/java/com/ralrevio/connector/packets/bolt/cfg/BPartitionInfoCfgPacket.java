/*
 * Handles the partition-info query: a request names a partition by its code, and the response adds
 * that partition's free and total space as two uint32 values. Unlike the map-action packet,
 * requests and responses have separate decoders, so the direction must be known before decoding.
 * Request packets are built with both sizes set to 0, so the size getters mean something only on
 * packets from decodeRsp.
 */
package com.ralrevio.connector.packets.bolt.cfg;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltCfg;
import com.ralrevio.connector.packets.Packet;

public class BPartitionInfoCfgPacket extends BCfgPacket {

    private static final Logger L = new Logger("BStorageInfoCfgPacket");

    private final BoltCfg.BPartitionInfoCfg mPartition;
    private final long mFreeSpaceBytes;
    private final long mTotalSpaceBytes;

    /**
     * Used for requests, which carry no sizes, so both sizes default to 0.
     */
    private BPartitionInfoCfgPacket(BoltCfg.BPartitionInfoCfg partition) {
        this(partition, 0, 0);
    }

    private BPartitionInfoCfgPacket(BoltCfg.BPartitionInfoCfg partition, long freeSpaceBytes, long totalSpaceBytes) {
        super(Packet.Type.BPartitionInfoCfgPacket);
        mPartition = partition;
        mFreeSpaceBytes = freeSpaceBytes;
        mTotalSpaceBytes = totalSpaceBytes;
    }

    public BoltCfg.BPartitionInfoCfg getPartition() {
        return mPartition;
    }

    public long getFreeSpaceBytes() {
        return mFreeSpaceBytes;
    }

    public long getTotalSpaceBytes() {
        return mTotalSpaceBytes;
    }

    /**
     * Expects the decoder at the partition code, with free space read before total space. An
     * unknown code, or any read exception such as a short buffer, is logged and returns null.
     */
    public static BPartitionInfoCfgPacket decodeRsp(Decoder decoder) {
        // uint8/partitionCode, uint32/freeBytes, uint32/totalBytes
        try {
            int partitionCode = decoder.uint8();
            final BoltCfg.BPartitionInfoCfg partition = BoltCfg.BPartitionInfoCfg.fromCode(partitionCode);
            if (partition == null) {
                L.e("decodeRsp invalid partitionCode", partitionCode);
                return null;
            }

            final long freeBytes = decoder.uint32();

            final long totalBytes = decoder.uint32();

            return new BPartitionInfoCfgPacket(partition, freeBytes, totalBytes);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads only the partition code, and any trailing bytes are left unread.
     */
    public static BPartitionInfoCfgPacket decodeReq(Decoder decoder) {
        // uint8/partitionCode
        try {
            int partitionCode = decoder.uint8();
            final BoltCfg.BPartitionInfoCfg partition = BoltCfg.BPartitionInfoCfg.fromCode(partitionCode);
            if (partition == null) {
                L.e("decodeRsp invalid partitionCode", partitionCode);
                return null;
            }

            return new BPartitionInfoCfgPacket(partition);
        } catch (Exception e) {
            L.e("decodeReqRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] encodeReq(BoltCfg.BPartitionInfoCfg partition) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_PARTITION_INFO_CFG.getCode());
        encoder.uint8(partition.getCode());
        return encoder.toByteArray();
    }

    /**
     * Negative sizes are clamped to 0 before writing, so -1 becomes 0, since the uint32 fields
     * carry no sign. The order, free before total, must match decodeRsp.
     */
    public static byte[] encodeRsp(BoltCfg.BPartitionInfoCfg partition, long freeSpaceBytes, long totalSpaceBytes) {
        Encoder encoder = new Encoder();
        encoder.uint8(BCfgPacket.OpCode.GET_PARTITION_INFO_CFG.getCode());
        encoder.uint8(partition.getCode());
        encoder.uint32(Math.max(freeSpaceBytes, 0));
        encoder.uint32(Math.max(totalSpaceBytes, 0));
        return encoder.toByteArray();
    }

}
