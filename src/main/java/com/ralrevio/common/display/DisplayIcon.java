/*
 * Defines a fixed set of small display icons, each stored as a Base64 string of packed 2-bit
 * pixels for an 18 by 12 image. toBitmap decodes the string, turns each 2-bit code into a
 * DisplayColor and paints an ARGB bitmap, skipping WHITE pixels. The sized overload scales that
 * result with DisplayBitmapHelper.resize.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.util.Base64;

public enum DisplayIcon {
	
	BATTERY, CLOCK, HEART, HILL, LAP, LIGHTNING, MAP_ARROW, MOUNTAIN,
	MUSIC, PEDAL, QUESTION_MARK, SPEEDO, THERMOSTAT, UP_ARROW, WORKOUT,
	EXCLIMATION, NONE,
	
	;
	
	public static final int ICON_WIDTH = 18;
	public static final int ICON_HEIGHT = 12;
	
	/**
	 * Every constant has a case. The default throws, so a constant added without image data fails
	 * on first use instead of returning nothing.
	 */
	public String encode() {
		switch (this) {
		
		case HEART:
			return "P8AP8P8AMAD8AwAAAD8AAADwAwAAAP8AAAD8PwAA8P8PAMD//wMA////APz//z/w///"
					+ "/z///";
			
		case PEDAL:
			return "//8A////8A///8P/8/8///z8//PDz/8/D/z8/zPw8///ww///w8D/////P//PwD8//"
					+ "//////";
			
		case CLOCK:
			return "/w8A//8PAAD/P8A/wP/ADz/wA//wDzz8D//Dw/8APzzw/8DAD/z/A/8D/AP8/wAA8P"
					+ "//APD/";
			
		case SPEEDO:
			return "////////A/z//wD/8//D/w//D/8/PD/8/8DD8P8D/wD/D/wP8D/A/wD/D/8P//////"
					+ "//////";
			
		case MAP_ARROW:
			return "////8P///wD///8A/P//AMD//wMA//8DAPD/DwDA////A/z////w////D//////8//"
					+ "//////";
			
		case MOUNTAIN:
			return "/////////w////8/wP///zD8/8MPD/8DAPzwD//wP/zw///Dw////wD///8PAAAAAP"
					+ "D/////";
			
		case WORKOUT:
			return "//////8/APD/P/z/8P/wADz8wwMADz8PAMDz8wAAPD88APDwDw/Aw//D/w///wMA//"
					+ "//////";
			
		case BATTERY:
			return "////////////AwAAwD/////A8///zzz////M8///zzz////M8///DzwAAAD8/////"
					+ "///////";
			
		case MUSIC:
			return "////////AADw/w8AAP//8P/w/w//D///8P/w/w//D///8A/w/wAPAP8A8AP/P/D///"
					+ "//////";
			
		case THERMOSTAT:
			return "/w/8////DPz//8/8////wP///w/A////wP///w/8////wP///wPw//8PAPz//wDA//8"
					+ "/AP//";
			
		case HILL:
			return "//////////8/////P/D//z8A////8PD//8AP///A//D/wP8P/8P///AD//8PA////wA"
					+ "AAAAA";
			
		case UP_ARROW:
			return "/z/A//8/AMD//8Aw8P8DDw/8D//wD///D//////w////D//////w////D//////w//"
					+ "//D///";
			
		case LIGHTNING:
			return "//8P////P/z////w////A////w/8//8/APz//z8A/P//P/D////A////D////z/8///"
					+ "/8P//";
			
		case QUESTION_MARK:
			return "VVVVVVVV/19VVX/VX1X1V/1VVVXVX1VV1V9VVVV/VVVV9VVVVVVVVVVV/VdVVdV/VVVV"
					+ "VVVV";
			
		case LAP:
			return "/z//////w///DwDw/z8AAAzwAwDwADz8w//Dwz//Pzz8///Dw///PzwAAADADwAAA"
					+ "P//////";
			
		case EXCLIMATION:
			return "////////APD/PwAPwP8A8ADwAwAPADwA8ADAAwAPADwAAADADwAPAP8D8AD8/wMA"
					+ "/P//////";
			
		case NONE:
			return "////////////////////////////////////////////////////////////////"
					+ "////////";
			
		default:
			throw new AssertionError("Unexpected enum constant " + this);
		
		}
	}
	
	public Bitmap toBitmap() {
		byte[] bytes = Base64.decode(encode(), 0);
		if ((bytes == null) || (bytes.length == 0)) {
			return null;
		}
		
		// Indexed [col][row]. At 2 bits per pixel the image needs 18 × 12 × 2 = 432 bits, so the
		// decoded data must hold at least 54 bytes.
		DisplayColor[][] colors = new DisplayColor[ICON_WIDTH][ICON_HEIGHT];
		
		// Each pixel is a 2-bit color code, packed row by row
		for (int row = 0; row < ICON_HEIGHT; row++) {
			for (int col = 0; col < ICON_WIDTH; col++) {
				
				// Bit offset of the pixel. For row 1, column 3 it is 36 + 6 = 42, which is byte 42
				// >> 3 = 5 at shift 42 & 7 = 2.
				final int index = (row * ICON_WIDTH * 2) + (col * 2);
				
				final byte b = bytes[index >> 3];
				final int sh = index & 0x07;
				
				// Masks the two bits at the shift and moves them down to a code from 0 to 3, so
				// pixels fill each byte from the low bits upward. Masking after promotion to int
				// keeps the result non-negative even when the byte itself is negative.
				final int pixelCode = (b & (3 << sh)) >> sh;
				
				DisplayColor icoColor = DisplayColor.fromCode(pixelCode);
				colors[col][row] = icoColor;
			}
		}
		
		Bitmap bitmap = Bitmap.createBitmap(ICON_WIDTH, ICON_HEIGHT, Bitmap.Config.ARGB_8888);
		for (int col = 0; col < ICON_WIDTH; col++) {
			for (int row = 0; row < ICON_HEIGHT; row++) {
				final DisplayColor displayColor = colors[col][row];
				// WHITE pixels are never set and keep the new bitmap's initial value.
				if (displayColor != DisplayColor.WHITE) {
					final int color = displayColor.getAndroidColorCode();
					bitmap.setPixel(col, row, color);
				}
			}
		}
		
		return bitmap;
	}
	
	public Bitmap toBitmap(int maxWidth, int maxHeight) {
		Bitmap bitmap = toBitmap();
		if (bitmap != null) {
			// Returns null instead of resizing when decoding produced no bytes.
			return DisplayBitmapHelper.resize(bitmap, maxWidth, maxHeight);
		}
		return null;
	}
	
}
