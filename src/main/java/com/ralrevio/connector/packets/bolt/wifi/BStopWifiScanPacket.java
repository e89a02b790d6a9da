/*
 * Builds and parses the stop-scan exchange. The request is the STOP_SCAN opcode alone, returned as
 * a single byte. The response is that opcode plus one result code. decodeRsp reads only the result
 * code, so the opcode has to be consumed before it is called. The private constructor limits
 * subclasses to the nested Rsp.
 */
package com.ralrevio.connector.packets.bolt.wifi;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltWifi;
import com.ralrevio.connector.packets.Packet;

/**
 * Tell the accessory to stop scanning for networks.
 * <pre>
 * Req: uint8 OPCODE
 * Rsp: uint8 OPCODE, uint8 stopScanResultCode
 * </pre>
 */
public abstract class BStopWifiScanPacket extends BWifiPacket {
    
    private static final Logger logger = new Logger("BStopWifiScanPacket");
    
    public static class Rsp extends BStopWifiScanPacket {
        
        private final BoltWifi.BStopScanResult result;

        private Rsp(BoltWifi.BStopScanResult result) {
            super();
            this.result = result;
            
        }
        
        public BoltWifi.BStopScanResult getResult() {
            return result;
        }

        @Override
        public String toString() {
            return "BStopWifiScanPacket.Rsp [result=" + result + "]";
        }
    }
  
    private BStopWifiScanPacket() {
        super(Packet.Type.BStopWifiScanPacket);
    }
    
    /**
     * An unknown result code or an empty buffer is logged and gives null.
     */
    public static Rsp decodeRsp(Decoder decoder) {
        try {
            int resultCode = decoder.uint8();
            BoltWifi.BStopScanResult result = BoltWifi.BStopScanResult.fromCode(resultCode);
            if (result == null) {
                logger.e("decodeRsp invalid resultCode", resultCode);
                return null;
            }
            
            return new Rsp(result);
        } catch (Exception e) {
            logger.e("decodeRsp Exception", e);
            e.printStackTrace();
            return null;
        }
    }
    
    public static byte encodeReq() {
        return (byte) OpCode.STOP_SCAN.getCode();
    }
    
    /**
     * Yields exactly the two bytes the response carries: the opcode, which is skipped before
     * decodeRsp runs, then the code that decodeRsp maps back through BStopScanResult.fromCode.
     */
    public static byte[] encodeRsp(BoltWifi.BStopScanResult result) {
        return new byte[] {(byte) OpCode.STOP_SCAN.getCode(), result.getCode()};
    }
}
