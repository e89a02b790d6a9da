/*
 * Moves data between streams and files: one method reads an InputStream into a String, the other
 * copies a file's bytes into an OutputStream. Both log failures and report them as null or false
 * instead of throwing.
 */
package com.ralrevio.common.io;

import com.ralrevio.common.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamHelper {
	private static final Logger L = new Logger("StreamHelper");

	/**
	 * Reads with the platform default charset and appends lines without separators, since readLine
	 * drops terminators, so "a\nb" becomes "ab". The stream is closed on both success and failure
	 * only when close_is is true; otherwise the caller still owns it.
	 */
	public static String fromStream(InputStream is, boolean close_is) {
		if (is == null) {
			L.e("fromStream argument was null");
			return null;
		}

		try {
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();

		} catch (IOException e) {
			L.e("fromStream IOException", e.getMessage());
			e.printStackTrace();
			return null;

		} finally {
			if (close_is) {
				try {
					is.close();
				} catch (IOException e) {
					L.e("fromStream IOException (close is)", e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Copies in 4096-byte chunks. The finally block always flushes and closes os, even when the
	 * source file is missing, so the caller must not use os afterwards; the int byte count only
	 * feeds the log.
	 */
	public static boolean writeFile(File srcFile, OutputStream os) {
		L.i("writeFile", srcFile);

		boolean writeOK = true;
		int totalBtyesCopied = 0;

		InputStream is = null;
		try {
			is = new FileInputStream(srcFile);

			byte[] buffer = new byte[4096];
			int r;
			while ((r = is.read(buffer)) != -1) {
				os.write(buffer, 0, r);
				totalBtyesCopied += r;
			}

			L.i("writeFile", totalBtyesCopied, "bytes written");

		} catch (FileNotFoundException e) {
			L.e("writeFile FileNotFoundException", e.getMessage());
			e.printStackTrace();
			writeOK = false;

		} catch (IOException e) {
			L.e("writeFile IOException", e.getMessage());
			e.printStackTrace();
			writeOK = false;

		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					L.e("writeFile IOException (close is)", e.getMessage());
					e.printStackTrace();
				}
			}

			try {
				os.flush();
			} catch (IOException e) {
				L.e("writeFile IOException (flush os)", e.getMessage());
				e.printStackTrace();
			}

			try {
				os.close();
			} catch (IOException e) {
				L.e("writeFile IOException (close os)", e.getMessage());
				e.printStackTrace();
			}
		}

		return writeOK;
	}
}
