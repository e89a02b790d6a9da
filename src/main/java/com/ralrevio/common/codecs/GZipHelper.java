/*
 * Wraps java.util.zip GZIP streams with a four-byte little-endian length header: compress writes
 * the uncompressed length and then the gzip data, and decompress skips those four bytes and
 * inflates the rest.
 */
package com.ralrevio.common.codecs;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZipHelper {
	
	private static final Logger L = new Logger("GZipHelper");
	
	/**
	 * Logs the IOException and returns the caller's fallback array instead of throwing.
	 */
	public static byte[] compress(byte[] in, byte[] ifFail) {
		try {
			return compress(in);
		} catch (IOException e) {
			L.e("compress IOException", e);
			e.printStackTrace();
			return ifFail;
		}
	}
	
	public static byte[] compress(byte[] bytes) throws IOException {
		// For a 10-byte input the header is 0A 00 00 00.
		byte[] lenbuf = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(bytes.length).array();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length);
		GZIPOutputStream gos = new GZIPOutputStream(baos);
		gos.write(bytes);
		// Closing the gzip stream writes its trailer into baos, so it must come before baos is
		// copied.
		gos.close();
		baos.close();
		byte[] ret = new byte[baos.toByteArray().length + 4];
		System.arraycopy(lenbuf, 0, ret, 0, 4);
		System.arraycopy(baos.toByteArray(), 0, ret, 4, baos.toByteArray().length);
		return ret;
	}
	
	public static byte[] decompress(byte[] in) throws IOException {
		if (in.length <= 4) {
			throw new IOException("Must be >4 bytes");
		} else {
			GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(in, 4, in.length - 4));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b = 0;
			while (b != -1) {
				b = gis.read();
				if (b != -1) baos.write(b);
			}
			gis.close();
			baos.close();
			return baos.toByteArray();
		}
	}
	
}
