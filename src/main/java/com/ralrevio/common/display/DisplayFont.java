/*
 * Maps display fonts between numeric codes and name strings. A static block fills two lookup
 * tables from the constants, one keyed by code and one by upper-cased name. fromCode and
 * fromString consult these tables and return INVALID, with a logged error, when nothing matches.
 * fromString also accepts a decimal code, and getHeight reads the pixel height from the digits in
 * the name.
 */
package com.ralrevio.common.display;

import android.util.SparseArray;

import com.ralrevio.common.log.Logger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Font types supported by the Display.
 * The number in the font name is the height of the font in pixels.
 */
public enum DisplayFont {
	
	/**
	 * The codes are not contiguous: 0 to 7, then 19 to 28, with 255 for INVALID. Lookups therefore
	 * go through the CODES table rather than declaration order.
	 */
	SYSTEM10(0, "System10"),
	SYSTEM19(1, "System19"),
	SYSTEM26(2, "System26"),
	SYSTEM33(3, "System33"),
	SYSTEM48(4, "System48"),
	
	SYSTEM12(5, "System12"),
	SYSTEM14(6, "System14"),
	SYSTEM16(7, "System16"),
	
	SYSTEM18(19, "System18"),
	SYSTEM24(20, "System24"),
	SYSTEM30(21, "System30"),
	SYSTEM36(22, "System36"),
	SYSTEM42(23, "System42"),
	SYSTEM52(24, "System52"),
	SYSTEM62(25, "System62"),
	SYSTEM76(26, "System76"),
	SYSTEM94(27, "System94"),
	
	SYSTEM39(28, "System39"),
	
	INVALID(255, "");
	
	private static final Logger L = new Logger("DisplayFont");
	
	private static final SparseArray<DisplayFont> CODES = new SparseArray<DisplayFont>();
	private static final Map<String, DisplayFont> STRINGS = new HashMap<String, DisplayFont>();
	
	static {
		for (DisplayFont e : values()) {
			CODES.put(e.getCode(), e);
			// Keys are upper-cased with Locale.US, so fromString matches names in any letter case
			// without locale-specific case rules.
			STRINGS.put(e.getString().toUpperCase(Locale.US), e);
		}
	}
	
	private final int code;
	
	private final String string;
	
	private DisplayFont(int code, String string) {
		this.code = code;
		this.string = string;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getString() {
		return string;
	}
	
	public static DisplayFont fromCode(int code) {
		final DisplayFont out = CODES.get(code);
		if (out != null) {
			return out;
		}
		L.e("fromCode unrecognized font code", code);
		return INVALID;
	}
	
	public static DisplayFont fromString(String strPar) {
		// The name lookup comes first, and only a miss makes the text be tried as a number. So
		// "system24" and "20" both return SYSTEM24, while "abc" fails parsing and yields INVALID.
		DisplayFont out = STRINGS.get(strPar.toUpperCase(Locale.US));
		if (out == null) {
			try {
				final int code = Integer.parseInt(strPar);
				out = fromCode(code);
			} catch (Exception e) {
				L.e("fromString unrecognized font string", strPar);
				out = INVALID;
			}
		}
		return out;
	}
	
	/**
	 * @return the HEIGHT of the font in pixels as defined in the name.
	 */
	public int getHeight() {
		// Strips the SYSTEM prefix regardless of case and parses the rest: "System24" becomes
		// "SYSTEM24", then "24", giving 24.
		final String numeric = getString().toUpperCase(Locale.US).replace("SYSTEM", "");
		return Integer.parseInt(numeric);
	}
	
}
