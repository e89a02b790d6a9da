/*
 * Builds and parses the start-scan exchange. The request is the START_SCAN opcode alone, returned
 * as a single byte. The response is that opcode plus one result code. decodeRsp reads only the
 * result code, so the opcode has to be consumed before it is called. The private constructor
 * limits subclasses to the nested Rsp.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Tell the accessory to start scanning for networks.
 * <pre>
 * Req: uint8 OPCODE
 * Rsp: uint8 OPCODE, uint8 startScanResultCode
 * </pre>
 */
public abstract class BStartWifiScanPacket extends BWifiPacket {

    private static final Logger logger = new Logger("BStartWifiScanPacket");
    
    public static class Rsp extends BStartWifiScanPacket {
        
        private final BoltWifi.BStartScanResult result;

        private Rsp(BoltWifi.BStartScanResult result) {
            super();
            this.result = result;
            
        }
        
        public BoltWifi.BStartScanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStartWifiScanPacket.Rsp [result=" + result + "]";
        }
    }
  
    private BStartWifiScanPacket() {
        super(Packet.Type.BStartWifiScanPacket);
    }
    
    /**
     * An unknown result code or an empty buffer is logged and gives null.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int resultCode = decoder.uint8();
            BoltWifi.BStartScanResult result = BoltWifi.BStartScanResult.fromCode(resultCode);
            if (result == null) {
                logger.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            
            return new Rsp(result);
        } catch (Exception e) {
            logger.e("decodeReq Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    public static byte encodeReq() {
        return (byte) OpCode.START_SCAN.getCode();
    }
    
    /**
     * Yields exactly the two bytes the response carries: the opcode, which is skipped before
     * decodeRsp runs, then the code that decodeRsp maps back through BStartScanResult.fromCode.
     */
    public static byte[] encodeRsp(BoltWifi.BStartScanResult result) {
        return new byte[] {(byte) OpCode.START_SCAN.getCode(), result.getCode()};
    }
}
