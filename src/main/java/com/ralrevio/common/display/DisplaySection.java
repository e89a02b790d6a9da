package com.ralrevio.common.display;

/**
 * These are the sections that will show up in the binary display configuration:
 * Pages, Sounds, Strings, Buttons, and Bitmap.
 * 
 */
enum DisplaySection {
	
	WF_DISPLAY_SECTION_PAGES(0), 
	WF_DISPLAY_SECTION_SOUNDS(1), 
	WF_DISPLAY_SECTION_STRINGS(2), 
	WF_DISPLAY_SECTION_BUTTONS(3), 
	WF_DISPLAY_SECTION_BITMAPS(4), 
	
	;
	
	private final byte code;
	
	private DisplaySection(int code) {
		this.code = (byte)code;
	}
	
	public byte getCode() {
		return code;
	}
}
