/*
 * Holds a global string with a constant flag, read from JSON and written either as a full binary
 * element or as an update payload. The element record is the element type code, a little-endian
 * uint16 body length, then the body. The body holds the source code, binary key, length limit,
 * byte count and string bytes.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayGlobalString extends DisplayObject {
	
	private static final String TAG = "DisplayGlobalString";
	private static final Logger L = new Logger(TAG);
	
	private final byte maxLength = 18;
	
	private boolean constant;
	private String value;
	
	public DisplayGlobalString() {
	}
	
	@Override
	public byte[] binaryRepresentationForVersion(int format) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
		
		body.write(getSource().getCode());
		body.write(getBinaryKey());
		// A constant string is written with a limit of 0; otherwise maxLength (18) goes out.
		body.write((constant) ? 0 : maxLength);
		
		byte[] string = value.getBytes();
		// write(int) keeps only the low byte, so the byte count occupies a single byte.
		body.write(string.length);
		body.write(string);
		
		outBaos.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_STRING.getCode());
		byte[] bodyArray = body.toByteArray();
		// The prefix counts only the body. For value "Hi" the body is 6 bytes, written as 06 00,
		// so the whole record is 9 bytes.
		outBaos.write(Encode.uint16_LE(bodyArray.length));
		outBaos.write(bodyArray);
		
		return outBaos.toByteArray();
	}
	
	@Override
	public JSONObject toJson() {
		try {
			JSONObject outJo = super.toJson();
			outJo.put("constant", constant);
			outJo.put("value", value);
			return outJo;
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Builds the payload for changing just the value. It holds the source code and binary key,
	 * then the encoding from DisplayElementString.updateDataForString limited by maxLength, with
	 * no element type or length header.
	 */
	public ByteArrayOutputStream updateData() throws Exception {
		ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
		outBaos.write(getSource().getCode());
		outBaos.write(getBinaryKey());
		outBaos.write(DisplayElementString.updateDataForString(value, maxLength));
		return outBaos;
	}
	
	private void populateWithJson(JSONObject jo) {
		super.populateFromJson(jo);
		constant = JsonHelper.bool(jo, "constant", false);
		value = jo.optString("value", "");
	}
	
	public static DisplayGlobalString fromJson(JSONObject jo) {
		DisplayGlobalString out = new DisplayGlobalString();
		out.populateWithJson(jo);
		return out;
	}
}
