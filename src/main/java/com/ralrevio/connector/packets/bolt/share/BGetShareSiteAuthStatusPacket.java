/*
 * Builds and parses the exchange that asks for a share site's authorisation status. A request is
 * the GET_AUTH_STATUS opcode plus one site-type byte; the response repeats the opcode and site
 * type and adds one status byte. The encode methods write the opcode themselves, whereas decodeReq
 * and decodeRsp start just after it. BSharePacket.create routes an incoming GET_AUTH_STATUS to
 * decodeRsp, so only responses become packet objects, and a decoded request is just the site type.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BAuthStatus;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BShareSiteType;
import com.ralrevio.connector.packets.Packet;

/**
 * Bi-directional packet used to retrieve the auth status of a share site
 */
public abstract class BGetShareSiteAuthStatusPacket extends BSharePacket {

  private static final Logger logger = new Logger("BGetShareSiteAuthStatusPacket");

  // ---------------------------------------------------------------------------------------------

  private BGetShareSiteAuthStatusPacket() {
    // Because this constructor is private, the nested Rsp is the only subclass, and every instance
    // is tagged with the same packet type.
    super(Packet.Type.BGetShareSiteAuthStatusPacket);
  }

  // ---------------------------------------------------------------------------------------------

  public static class Rsp extends BGetShareSiteAuthStatusPacket {
    private final BShareSiteType siteType;
    private final BAuthStatus status;

    public Rsp(BShareSiteType siteType, BAuthStatus status) {
      this.siteType = siteType;
      this.status = status;
    }

    public BShareSiteType getSiteType() {
      return siteType;
    }

    public BAuthStatus getStatus() {
      return status;
    }

    @Override
    public String toString() {
      return "BGetShareSiteAuthStatusPacket.Rsp [siteType=" + siteType + ", status="
          + status + "]";
    }
  }

  // ---------------------------------------------------------------------------------------------

  public static Rsp decodeRsp(Decoder decoder) {
    try {
      // The site type is read before the status, matching the order encodeRsp writes them. Either
      // unknown code stops decoding and yields null.
      int siteTypeCode = decoder.uint8();
      BShareSiteType siteType = BShareSiteType.fromCode(siteTypeCode);

      if (siteType == null) {
        logger.e("decodeRsp invalid typeCode", siteTypeCode);
        return null;
      }

      int statusCode = decoder.uint8();
      BAuthStatus status = BAuthStatus.fromCode(statusCode);

      if (status == null) {
        logger.e("decodeRsp invalid statusCode", statusCode);
        return null;
      }

      return new Rsp(siteType, status);
    } catch (Exception e) {
      logger.e("decodeRsp Exception", e);
      e.printStackTrace();
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------

  public static byte[] encodeRsp(BShareSiteType type,
      BAuthStatus status) {
    Encoder encoder = new Encoder();
    encoder.uint8(OpCode.GET_AUTH_STATUS.getCode());
    encoder.uint8(type.getCode());
    encoder.uint8(status.getCode());
    return encoder.toByteArray();
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Request to retrieve the auth status of one share site.
   */
  public static byte[] encodeReq(BShareSiteType type) {
    // Same layout as encodeRsp without the trailing status byte.
    Encoder encoder = new Encoder();
    encoder.uint8(OpCode.GET_AUTH_STATUS.getCode());
    encoder.uint8(type.getCode());
    return encoder.toByteArray();
  }

  public static BShareSiteType decodeReq(Decoder decoder) {
    try {
      // Returns the enum itself rather than a packet, with null for an unknown code or any
      // exception.
      int siteTypeCode = decoder.uint8();
      BShareSiteType siteType = BShareSiteType.fromCode(siteTypeCode);

      if (siteType == null) {
        logger.e("decodeReq invalid typeCode", siteTypeCode);
        return null;
      }

      return siteType;
    } catch (Exception e) {
      logger.e("decodeReq Exception", e);
      e.printStackTrace();
      return null;
    }
  }
}
