/*
 * Moves authentication strings for a share site, and the site's result for them. Outgoing strings
 * are joined with single spaces, null-terminated, and split by BlobUtils into AUTH_DATA packets
 * whose blob ID is the site-type code. decodeReqPart turns each received fragment into a ReqPart
 * tagged with that site type, and decodeReq splits the text of a whole blob back into strings. The
 * response is a small fixed message of site type, sequence and result, written by encodeRsp and
 * read by decodeRsp, which BSharePacket.create uses for incoming AUTH_DATA.
 */
package com.ralrevio.connector.packets.bolt.share;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.codecs.Encoder;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.util.Array;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BAuthResult;
import com.ralrevio.connector.capabilities.bolt.BoltShare.BShareSiteType;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.bolt.blob.BlobUtils;
import com.ralrevio.connector.packets.bolt.blob.IBlob;
import com.ralrevio.connector.packets.bolt.blob.IBlobPacket;

/**
 * Bi-directional codec used to exchange authentication data for a share site
 */
public class BShareAuthDataCodec {

  private static final Logger logger = new Logger("BShareAuthDataPacket");

  // ---------------------------------------------------------------------------------------------

  private static final String STRING_DELIM_CHAR = " ";

  /**
   * Holds the site type taken from the blob ID and the strings in the order they were joined.
   * getString throws ArrayIndexOutOfBoundsException for an index outside 0 to getStringCount() -
   * 1.
   */
  public static class Req {
    private final BShareSiteType siteType;
    private final String[] strings;

    private Req(BShareSiteType siteType, String[] strings) {
      this.siteType = siteType;
      this.strings = strings;
    }

    public BShareSiteType getSiteType() {
      return siteType;
    }

    public String getString(int i) {
      return strings[i];
    }

    public int getStringCount() {
      return strings.length;
    }

    @Override
    public String toString() {
      return "BShareAuthDataPacket.Req [siteType=" + siteType + "]";
    }
  }

  // ---------------------------------------------------------------------------------------------

  public static Req decodeReq(IBlob blob) {
    // The site is identified by the blob ID, not by the payload; a blob with no ID or an unknown
    // code yields null.
    Integer siteTypeCode = blob.getBlobId();

    if (siteTypeCode == null) {
      logger.e("decodeReq missing ID");
      return null;
    }

    BShareSiteType siteType = BShareSiteType.fromCode(siteTypeCode);

    if (siteType == null) {
      logger.e("decodeReq invalid bsstCode", siteTypeCode);
      return null;
    }

    // Uses the platform default charset, the same one str.getBytes() uses in encodeReqParts.
    String str = new String(blob.getData());

    // Splitting on the single-space delimiter reverses the join in encodeReqParts, so "abc xy"
    // becomes ["abc", "xy"].
    String[] strings = str.split(STRING_DELIM_CHAR);

    return new Req(siteType, strings);
  }


  /**
   * Part of a sent request.
   * Notice this is not a full Packet, rather it's an IBlobPacket.
   */
  public static class ReqPart implements IBlobPacket {
    /**
     * Every IBlobPacket method forwards to the wrapped fragment. ReqPart only adds the site type
     * decoded from that fragment's blob ID.
     */
    private final BShareSiteType bsst;
    private final IBlobPacket blobPacket;

    public ReqPart(BShareSiteType bsst, IBlobPacket blobPacket) {
      this.bsst = bsst;
      this.blobPacket = blobPacket;
    }

    public BShareSiteType getShareSiteType() {
      return bsst;
    }

    @Override
    public byte[] getData() {
      return blobPacket.getData();
    }

    @Override
    public int getSequence() {
      return blobPacket.getSequence();
    }

    @Override
    public boolean isLast() {
      return blobPacket.isLast();
    }

    @Override
    public Integer getBlobId() {
      return blobPacket.getBlobId();
    }
  }

  /**
   * Decodes one null-terminated part of a request; the blob ID carries the share site type.
   */
  public static ReqPart decodeReqPart(Decoder decoder) {
    try {
      // Each failure returns null and logs the step that failed: no fragment, no blob ID, an
      // unknown site code, or an exception.
      IBlobPacket blobPacket = BlobUtils.decodeNullTerminatedPacket(decoder, true);

      if (blobPacket == null) {
        logger.e("decodeReqPart decodeNullTerminatedPacket FAILED");
        return null;
      }

      Integer siteTypeCode = blobPacket.getBlobId();

      if (siteTypeCode == null) {
        logger.e("decodeReqPart missing ID");
        return null;
      }

      BShareSiteType siteType = BShareSiteType.fromCode(siteTypeCode);

      if (siteType == null) {
        logger.e("decodeReqPart invalid bsstCode", siteTypeCode);
        return null;
      }

      return new ReqPart(siteType, blobPacket);
    } catch (Exception e) {
      logger.e("decodeReqPart Exception", e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Joins the strings with the delimiter into a null-terminated blob and splits it into packets.
   */
  public static Array<byte[]> encodeReqParts(BShareSiteType siteType,
      String[] strings) {
    String str = "";
    for (String s : strings) {
      // A string containing the delimiter, or an empty string, would not come back as the same
      // list after decodeReq splits the text; for example, "a b" would return as two strings.
      if (s.contains(STRING_DELIM_CHAR)) {
        throw new AssertionError("encodeReq delimiter found in input!");
      }

      if (s.isEmpty()) {
        throw new AssertionError("encodeReq empty string found in input!");
      }

      // Each string is followed by a delimiter, and trim then drops the trailing one, so ["abc",
      // "xy"] becomes "abc xy". trim also removes other whitespace at either end, such as a
      // leading tab on the first string.
      str += s + STRING_DELIM_CHAR;
    }

    str = str.trim();

    Encoder encoder = new Encoder();
    encoder.bytes(str.getBytes());
    encoder.uint8(0); // null-terminate

    int blobParts = 0;
    // The blob ID carries the site-type code, which decodeReqPart and decodeReq read back. The
    // same AUTH_DATA opcode is passed for both the read-response and write-request roles.
    int blobId = siteType.getCode();
    byte readRsp = BSharePacket.OpCode.AUTH_DATA.getCode();
    byte writeReq = BSharePacket.OpCode.AUTH_DATA.getCode();
    return BlobUtils.encodeBlobToPackets(encoder.toByteArray(), blobId, blobParts, readRsp,
        writeReq);
  }

  // ---------------------------------------------------------------------------------------------

  public static class Rsp extends BSharePacket {
    private final BShareSiteType siteType;
    private final int sequence;
    private final BAuthResult result;

    private Rsp(BShareSiteType siteType, int sequence, BAuthResult result) {
      super(Packet.Type.BShareAuthDataPacket);
      this.siteType = siteType;
      this.sequence = sequence;
      this.result = result;
    }

    public BAuthResult getResult() {
      return result;
    }

    public BShareSiteType getSiteType() {
      return siteType;
    }

    @Override
    public String toString() {
      return "BShareAuthDataPacket.Rsp [siteType=" + siteType + ", result=" + result + "]";
    }

    public int getSequence() {
      return sequence;
    }
  }

  // ---------------------------------------------------------------------------------------------

  public static Rsp decodeRsp(Decoder decoder) {
    try {
      // Reads the fields in encodeRsp's order after the opcode: site type, sequence, result. The
      // sequence is taken as-is, while an unknown site or result code yields null.
      int siteTypeCode = decoder.uint8();
      BShareSiteType siteType = BShareSiteType.fromCode(siteTypeCode);

      if (siteType == null) {
        logger.e("decodeRsp invalid siteTypeCode", siteTypeCode);
        return null;
      }

      int sequence = decoder.uint8();

      int authResultCode = decoder.uint8();
      BAuthResult result = BAuthResult.fromCode(authResultCode);

      if (result == null) {
        logger.e("decodeRsp invalid authResultCode", authResultCode);
        return null;
      }

      return new Rsp(siteType, sequence, result);
    } catch (Exception e) {
      logger.e("decodeRsp Exception", e.getMessage());
      e.printStackTrace();
      return null;
    }
  }

  public static byte[] encodeRsp(BShareSiteType type, int sequence,
      BAuthResult result) {
    Encoder encoder = new Encoder();
    encoder.uint8(BSharePacket.OpCode.AUTH_DATA.getCode());
    encoder.uint8(type.getCode());
    encoder.uint8(sequence);
    encoder.uint8(result.getCode());
    return encoder.toByteArray();
  }
}
