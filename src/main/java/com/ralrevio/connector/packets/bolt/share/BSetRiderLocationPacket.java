/*
 * Carries a rider's ID, a timestamp and a latitude/longitude pair, using the same layout for
 * requests and responses. encodeReqRsp writes the RIDER_LOC opcode and then the fields.
 * decodeReqRsp reads the same fields in the same order, starting after the opcode that
 * BSharePacket.create has already consumed, and wraps them in an immutable packet.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.packets.Packet;

/**
 * Request and response packet carrying a rider's location
 */
public class BSetRiderLocationPacket extends BSharePacket {

  private static final Logger logger = new Logger("BSetRiderLocationPacket");

  // ---------------------------------------------------------------------------------------------

  private final int id;

  private final TimeInstant time;

  private final float lat;

  private final float lon;

  private BSetRiderLocationPacket(int id, TimeInstant time, float lat, float lon) {
    super(Packet.Type.BSetRiderLocationPacket);
    this.id = id;
    this.time = time;
    this.lat = lat;
    this.lon = lon;
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Used both when sending and receiving
   */
  public static byte[] encodeReqRsp(int id, TimeInstant time, float lat,
      float lon) {
    Encoder encoder = new Encoder();
    encoder.uint8(OpCode.RIDER_LOC.getCode());
    // The ID goes out as a uint16, the time through timeInstantSec32, and then latitude and
    // longitude as float4 values. decodeReqRsp must read them in exactly this order, or every
    // later field shifts.
    encoder.uint16(id);
    encoder.timeInstantSec32(time);
    encoder.float4(lat);
    encoder.float4(lon);
    return encoder.toByteArray();
  }

  public static BSetRiderLocationPacket decodeReqRsp(Decoder decoder) {
    try {
      int id = decoder.uint16();
      TimeInstant time = decoder.timeInstantSec32();
      float lat = decoder.float4();
      float lon = decoder.float4();
      return new BSetRiderLocationPacket(id, time, lat, lon);
    } catch (Exception e) {
      // Any exception during decoding gives null rather than a partially filled packet.
      logger.e("decodeReqRsp Exception", e);
      e.printStackTrace();
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------

  public int getId() {
    return id;
  }

  public TimeInstant getLocationTime() {
    return time;
  }

  public float getLat() {
    return lat;
  }

  public float getLon() {
    return lon;
  }
}
