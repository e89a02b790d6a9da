/*
 * Encodes and decodes the share-site deletion message, which has the same layout in both
 * directions: one opcode byte followed by one share-site-type byte. encodeReqRsp writes both
 * bytes, while decodeReqRsp expects the decoder to be positioned just after the opcode, which is
 * where BSharePacket.create leaves it.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BShareSiteType;
import com.ralrevio.connector.packets.Packet;

/**
 * Bi-directional packet used to delete a share site
 */
public class BDeleteShareSitePacket extends BSharePacket {

  private static final Logger logger = new Logger("BDeleteShareSitePacket");

  // ---------------------------------------------------------------------------------------------

  private final BShareSiteType site;

  private BDeleteShareSitePacket(BShareSiteType site) {
    super(Packet.Type.BDeleteShareSitePacket);
    this.site = site;
  }

  // ---------------------------------------------------------------------------------------------

  public BShareSiteType getSiteType() {
    return site;
  }

  // ---------------------------------------------------------------------------------------------

  public static BDeleteShareSitePacket decodeReqRsp(Decoder decoder) {
    try {
      // Reads the site-type byte. An unrecognised code makes fromCode return null, which is logged
      // and returned instead of a packet.
      int code = decoder.uint8();
      BShareSiteType site = BShareSiteType.fromCode(code);

      if (site == null) {
        logger.e("decodeReqRsp failed to decode BShareSiteType", code);
        return null;
      }

      return new BDeleteShareSitePacket(site);
    } catch (Exception e) {
      // Any exception thrown while decoding is also reported as null, so callers need only one
      // null check.
      logger.e("decodeReqRsp Exception", e);
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Used both when sending and receiving
   */
  public static byte[] encodeReqRsp(BShareSiteType site) {
    Encoder encoder = new Encoder();
    encoder.uint8(OpCode.DELETE_SHARE_SITE.getCode());
    encoder.uint8(site.getCode());
    return encoder.toByteArray();
  }
}
