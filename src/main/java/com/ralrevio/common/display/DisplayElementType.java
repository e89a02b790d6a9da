/*
 * Lists the one-byte element type codes that start each element's binary header, and turns each
 * int code into a byte. Groups report the INVALID code.
 */
package com.ralrevio.common.display;

enum DisplayElementType {
	WF_DISPLAY_ELEMENT_PAGE                 (1),
	WF_DISPLAY_ELEMENT_RECT                 (3),	
	WF_DISPLAY_ELEMENT_STRING               (4),
	WF_DISPLAY_ELEMENT_BITMAP               (6),
	WF_DISPLAY_ELEMENT_GLOBAL_SOUND         (8),
	WF_DISPLAY_ELEMENT_GLOBAL_STRING        (9),
	WF_DISPLAY_ELEMENT_GLOBAL_BITMAP        (10),
	/**
	 * 255 becomes the byte -1 after the cast; written out as a byte it is 0xFF.
	 */
	WF_DISPLAY_ELEMENT_INVALID              (255);
	
    private final byte code;

    private DisplayElementType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

}
