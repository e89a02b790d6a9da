/*
 * Decodes the reply to a bootloader version request and builds that request. On success, payload
 * bytes 2 to 5 fill four version fields; they follow the answered op code and the response code.
 * On any other response code all four fields are zero.
 */
package com.ralrevio.connector.packets.firmware.response;

import com.ralrevio.connector.packets.firmware.FCP_Packet;

public class FCPR_BootloadVersionPacket extends FCPR_Packet {

      private byte    ti_bsl_api;
      private byte    memory_map;
      private byte    command;
      private byte    boot_loader;

    public FCPR_BootloadVersionPacket(byte[] payload) {
        super(Type.FCPR_BootloadVersionPacket, payload);
        
        if (successfull()) {
            ti_bsl_api       = payload[2];
            memory_map       = payload[3];
            command          = payload[4];
            boot_loader      = payload[5];
        } else {
            ti_bsl_api       = 0;
            memory_map       = 0;
            command          = 0;
            boot_loader      = 0;
        }
    }

    @Override
    public String toString() {
        return "FCPR_BootloadVersionPacket [ti_bsl_api=" + ti_bsl_api + ", memory_map=" + memory_map + ", command=" + command + ", boot_loader=" + boot_loader +  ", getRspCode()=" + getRspCode() + "]";
    }
    
    /**
     * The request is the single op code byte, with no arguments.
     */
    public static byte encodeRequest() {
        return FCP_Packet.FCP_OpCode.GET_BOOTLOAD_VERSION.getCode();
    }

}
