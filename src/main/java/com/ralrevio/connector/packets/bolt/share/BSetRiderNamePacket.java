/*
 * Carries a rider's ID, name and count for both requests and responses. encodeReqRsp first
 * shortens the name, then writes the RIDER_NAME opcode, the ID, the count and the name.
 * decodeReqRsp reads the ID, count and name in that order, after BSharePacket.create has consumed
 * the opcode.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Request and response packet carrying a rider's name, ID and count.
 */
public class BSetRiderNamePacket extends BSharePacket {

  private static final Logger logger = new Logger("BSetRiderLocationPacket");

  // ---------------------------------------------------------------------------------------------

  private final int id;

  private final String name;

  private final int count;

  private BSetRiderNamePacket(int id, String name, int count) {
    super(Packet.Type.BSetRiderNamePacket);
    this.id = id;
    this.name = name;
    this.count = count;
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Used both when sending and receiving
   * <p>
   * NOTE: name is limited to 14 characters
   */
  public static byte[] encodeReqRsp(int id, String name, int count) {
    Encoder encoder = new Encoder();

    // Truncation counts Java chars, not encoded bytes: a 16-character name such as
    // "ABCDEFGHIJKLMNOP" goes out as "ABCDEFGHIJKLMN". A null name throws NullPointerException
    // here, before anything is written.
    if (name.length() > 14) {
      name = name.substring(0, 14);
    }

    encoder.uint8(OpCode.RIDER_NAME.getCode());
    // The count is written before the name even though the constructor takes it after, so the wire
    // order is ID, count, name.
    encoder.uint16(id);
    encoder.uint8(count);
    encoder.string(name);
    return encoder.toByteArray();
  }

  public static BSetRiderNamePacket decodeReqRsp(Decoder decoder) {
    try {
      int id = decoder.uint16();
      int count = decoder.uint8();
      String name = decoder.string();
      return new BSetRiderNamePacket(id, name, count);
    } catch (Exception e) {
      logger.e("decodeReqRsp Exception", e);
      e.printStackTrace();
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }

  @Override
  public String toString() {
    return "BSetRiderNamePacket [id=" + id + ", name=" + name + ", count=" + count + "]";
  }
}
