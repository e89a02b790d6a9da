/*
 * Provides the common base for share packets and the entry point that decodes them. The first byte
 * of each share message is an OpCode; create reads it and passes the rest of the decoder to the
 * matching class, which starts right after that byte, while those classes' encode methods write
 * the opcode themselves. An unknown code, UNKNOWN_OP_CODE, or a payload that fails to decode
 * yields null.
 */
package com.ralrevio.connector.packets.bolt.share;

import android.util.SparseArray;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.BPacket;

public abstract class BSharePacket extends BPacket {

  private static final Logger logger = new Logger("BSharePacket");

  // ---------------------------------------------------------------------------------------------

  public enum OpCode {
    AUTH_DATA(0),
    DELETE_SHARE_SITE(1),
    GET_AUTH_STATUS(2),
    RIDER_LOC(3),
    RIDER_NAME(4),
    UNKNOWN_OP_CODE(5);

    private final byte code;

    OpCode(int code) {
      // Codes are kept as bytes, and getCode hands them straight to Encoder.uint8. fromCode takes
      // an int, and a uint8 value read back matches because every code is between 0 and 5.
      this.code = (byte) code;
    }

    public byte getCode() {
      return code;
    }

    // - Code lookup -------------------------------------------------------------------------------

    private static SparseArray<OpCode> CODE_LOOKUP = new SparseArray<>();

    static {
      // Building the lookup when the class loads fails with AssertionError if two constants share
      // a code. fromCode returns null for any code that is not listed.
      for (OpCode e : values()) {
        if (CODE_LOOKUP.indexOfKey(e.code) >= 0) {
          throw new AssertionError("Non unique code");
        }
        CODE_LOOKUP.put(e.code, e);
      }
    }

    public static OpCode fromCode(int code) {
      return CODE_LOOKUP.get(code);
    }
  }

  // ---------------------------------------------------------------------------------------------

  public BSharePacket(Packet.Type type) {
    super(type);
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * @return the decoded packet, or null if the opcode or payload is invalid
   */
  public static BSharePacket create(final Decoder decoder) {
    int val = decoder.uint8();
    OpCode opCode = OpCode.fromCode(val);

    if (opCode == null) {
      logger.e("Unrecognized opcode", val);
      return null;
    }

    switch (opCode) {
      case AUTH_DATA:
        return BShareAuthDataCodec.decodeRsp(decoder);
      case DELETE_SHARE_SITE:
        return BDeleteShareSitePacket.decodeReqRsp(decoder);
      case GET_AUTH_STATUS:
        return BGetShareSiteAuthStatusPacket.decodeRsp(decoder);
      case RIDER_LOC:
        return BSetRiderLocationPacket.decodeReqRsp(decoder);
      case RIDER_NAME:
        return BSetRiderNamePacket.decodeReqRsp(decoder);
      case UNKNOWN_OP_CODE:
        logger.e("create UNKNOWN_OP_CODE received");
        return null;
      // Reached only if a constant has no case above.
      default:
        throw new AssertionError(opCode.name());
    }
  }
}
