/*
 * Checks that the codec helpers round-trip values and fail loudly. Encode and Decode are checked
 * at the edges of every integer width and on float bits. A sequential Encoder/Decoder pair is
 * checked to read fields back in the order they were written. Two CRC-16 routines are checked
 * against each other and over split input. Bit-field extraction is checked across byte boundaries,
 * and reading past the end must throw.
 */
package com.ralrevio.common.codecs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ralrevio.connector.data.BTLEDataStream;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class CodecTest {

    @Test
    public void encodeAndDecodeRoundTripEveryWidthAtItsEdges() {
        // Bytes are little-endian: 0x1234 is written low byte 0x34 first. uint8(0x105) keeps only
        // the low 8 bits, giving 5.
        assertArrayEquals(new byte[]{0x34, 0x12}, Encode.uint16_LE(0x1234));
        assertArrayEquals(new byte[]{5}, Encode.uint8(0x105));
        // Both ends of each signed range plus -1 prove the sign bit is extended on decode rather
        // than read as unsigned.
        for (int v : new int[]{-128, -1, 0, 127}) {
            assertEquals(v, Decode.sint8(Encode.int8(v)[0]));
        }
        for (int v : new int[]{0, 128, 255}) {
            assertEquals(v, Decode.uint8(Encode.uint8(v)[0]));
        }
        for (int v : new int[]{-32768, -1, 32767}) {
            byte[] b = Encode.sint16_LE(v);
            assertEquals(v, Decode.sint16(b[0], b[1]));
        }
        for (int v : new int[]{0x8000, 0xFFFF}) {
            byte[] b = Encode.uint16_LE(v);
            assertEquals(v, Decode.uint16(b[0], b[1]));
        }
        byte[] b = Encode.uint24_LE(0xFFFFFF);
        assertEquals(0xFFFFFF, Decode.uint24(b[0], b[1], b[2]));
        // The low 24 bits of -2 are FE FF FF. sint24 must sign-extend them back to -2, where
        // uint24 would give 0xFFFFFE.
        b = Encode.uint24_LE(-2);
        assertEquals(-2, Decode.sint24(b[0], b[1], b[2]));
        for (long v : new long[]{Integer.MIN_VALUE, -1, Integer.MAX_VALUE}) {
            b = Encode.sint32_LE(v);
            assertEquals(v, Decode.sint32(b[0], b[1], b[2], b[3]));
        }
        // Values with the top bit set must decode as positive longs, so uint32 cannot pass through
        // a sign-extending int.
        for (long v : new long[]{0x80000000L, 0xFFFFFFFFL}) {
            b = Encode.uint32_LE(v);
            assertEquals(v, Decode.uint32(b[0], b[1], b[2], b[3]));
        }
        for (long v : new long[]{0x800000000001L, 0xFFFFFFFFFFFFL}) {
            b = Encode.uint48_LE(v);
            assertEquals(v, Decode.uint48(b[0], b[1], b[2], b[3], b[4], b[5]));
        }
        for (long v : new long[]{Long.MIN_VALUE, -1, Long.MAX_VALUE}) {
            b = Encode.sint64_LE(v);
            assertEquals(v, Decode.sint64(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]));
        }
        // 1f has the bits 0x3F800000, so the little-endian bytes are 00 00 80 3F.
        assertArrayEquals(new byte[]{0, 0, (byte) 0x80, 0x3F}, Encode.float4_LE(1f));
        for (float v : new float[]{-0f, Float.MIN_VALUE, -Float.MAX_VALUE, Float.NEGATIVE_INFINITY}) {
            // Raw bits are compared so that -0f and 0f count as different values, which a float
            // equality with a delta would not catch.
            assertEquals(Float.floatToRawIntBits(v), Float.floatToRawIntBits(Decode.float4_LE(Encode.float4_LE(v))));
        }
    }

    @Test
    public void decoderReadsBackWhatTheEncoderWroteInOrder() {
        Encoder encoder = new Encoder();
        encoder.uint8(200);
        encoder.int8(-100);
        encoder.sint16(-2);
        encoder.uint24(0xABCDEF);
        encoder.uint32(0xF0000000L);
        encoder.sint32(-5);
        encoder.uint48(0xFFFFFFFFFFFFL);
        encoder.sint64(Long.MIN_VALUE);
        encoder.float4(-1.5f);
        encoder.double_(-0.0);
        encoder.bool(true);
        encoder.string("cadence");
        encoder.stringWithNull("power");
        // The decoder holds its own read position, so the reads below must follow the encoder's
        // write order exactly.
        Decoder decoder = new Decoder(encoder.toByteArray());
        assertEquals(200, decoder.uint8());
        assertEquals(-100, decoder.sint8());
        assertEquals(-2, decoder.sint16());
        assertEquals(0xABCDEF, decoder.uint24());
        assertEquals(0xF0000000L, decoder.uint32());
        assertEquals(-5, decoder.sint32());
        assertEquals(0xFFFFFFFFFFFFL, decoder.uint48());
        assertEquals(Long.MIN_VALUE, decoder.sint64());
        assertEquals(-1.5f, decoder.float4(), 0f);
        assertEquals(Double.doubleToRawLongBits(-0.0), Double.doubleToRawLongBits(decoder.double_()));
        assertEquals(true, decoder.bool());
        assertEquals("cadence", decoder.string());
        assertEquals("power", decoder.stringWithNull());
        // Zero bytes left shows every field, the strings included, was consumed at exactly the
        // width it was written with.
        assertEquals(0, decoder.remaining());
    }

    @Test
    public void crc16IsCcittFalseAndAccumulatesOverChunks() {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x29B1 is the standard CRC-16/CCITT-FALSE check value for "123456789". Both
        // implementations must agree on it.
        assertEquals(0x29B1, BTLEDataStream.computeCRC16(check));
        assertEquals(0x29B1, Decode.crc16(check));
        // Empty input returns the initial register 0xFFFF unchanged, which shows no final XOR is
        // applied.
        assertEquals(0xFFFF, BTLEDataStream.computeCRC16(new byte[0]));
        // Splitting the input as 1234 and 56789 must give the same CRC as one pass, so Crc16 keeps
        // its register between addBytes calls.
        assertEquals(0x29B1, new Crc16().addBytes("1234".getBytes(StandardCharsets.US_ASCII))
                .addBytes("56789".getBytes(StandardCharsets.US_ASCII)).finish());
    }

    @Test
    public void unsignedBitsReadsFieldsAcrossByteBoundaries() {
        // 12, 10 and 10 bits at offsets 0, 12 and 22, as a muscle-oxygen page packs them.
        byte[] b = {(byte) 0xBC, 0x5A, (byte) 0x95, (byte) 0xAA};
        // Read little-endian, the four bytes form 0xAA955ABC. Bits 0–11 are 0xABC, (word >> 12) &
        // 0x3FF is 0x155 and word >> 22 is 0x2AA.
        assertEquals(0xABC, Decode.unsignedBits(b, 0, 12));
        assertEquals(0x155, Decode.unsignedBits(b, 12, 10));
        assertEquals(0x2AA, Decode.unsignedBits(b, 22, 10));
        assertEquals(0xAA955ABCL, Decode.unsignedBits(b, 0, 32));
    }

    @Test
    public void decoderBytesPastTheEndThrows() {
        Decoder decoder = new Decoder(new byte[]{1, 2});
        // Asking for 3 bytes when 2 remain must throw rather than return a short or padded array.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> decoder.bytes(3));
    }
}
