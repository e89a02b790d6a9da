/*
 * Holds a sound as text and converts it to frequency and duration pairs for the binary form. The
 * record is the global sound type code and a little-endian uint16 body length. The body holds the
 * source code, binary key, a uint16 tone count, then each tone's frequency and duration as uint16
 * values. tones chooses between a comma-separated format and an older space-separated one. Tokens
 * are looked up as note names in DisplaySoundNote, otherwise parsed as numbers, and anything
 * unparsable becomes 0.
 */
package com.ralrevio.common.display;

import android.util.Pair;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplaySound extends DisplayObject {
	
	private static final String TAG = "DisplaySound";
	private static final Logger L = new Logger(TAG);
	
	/**
	 * Has no initializer: it must be set through fromJson or populateFromJson before
	 * binaryRepresentationForVersion, because tones reads it directly.
	 */
	private String value;
	
	@Override
	public byte[] binaryRepresentationForVersion(int format) throws Exception {
		ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		
		final List<Pair<Integer,Integer>> tones = tones();
		final int toneCount = tones.size();
		
		body.write(getSource().getCode());
		body.write(getBinaryKey());
		body.write(Encode.uint16_LE(toneCount));

		for (Pair<Integer, Integer> pair : tones) {
			body.write(Encode.uint16_LE(pair.first));	// Frequency
			body.write(Encode.uint16_LE(pair.second));	// Duration
		}
		
		outBaos.write(DisplayElementType.WF_DISPLAY_ELEMENT_GLOBAL_SOUND.getCode());
		byte[] bodyArray = body.toByteArray();
		// The prefix counts only the body; two tones give 1 + 1 + 2 + 2 × 4 = 12 bytes.
		outBaos.write(Encode.uint16_LE(bodyArray.length));
		outBaos.write(bodyArray);
		
		return outBaos.toByteArray();
	}
	
	@Override
	public void populateFromJson(JSONObject jo) {
		super.populateFromJson(jo);
		value = jo.optString("value", "");
	}
	
	
	@Override
	public JSONObject toJson() {
		try {
			JSONObject outJo = super.toJson();
			outJo.put("value", value);
			return outJo;
		} catch (JSONException e) {
			L.e("toJson" + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "DisplaySound [value=" + value + ", getBinaryKey()=" + getBinaryKey() + ", getKey()=" + getKey() + "]";
	}
	
	private void populateWithJson(JSONObject jo) {
		super.populateFromJson(jo);
		value = jo.optString("value", "");
	}
	
	
	public static DisplaySound fromJson(JSONObject jo) {
		DisplaySound out = new DisplaySound();
		out.populateWithJson(jo);
		return out;
	}
	
	
	private List<Pair<Integer,Integer>> tones() {
		// If value doesn't have a ',' then use the oldStyle sounds.
		if (!value.contains(",")) {
			L.d("tones need to use tonesOld");
			return tonesOld();
		}
		
		L.d("tones using new method");
		List<Pair<Integer,Integer>> toneList = new ArrayList<Pair<Integer,Integer>>();
		// replaceAll treats "/s" as a regex that matches that literal text, so a rest becomes
		// frequency 0 before parsing.
		String sound_value = value.replaceAll("/s", "0").trim();
		String[] sound_temp = sound_value.split(",");
		for (String string : sound_temp) {
			// Entries that do not split into exactly two parts, such as one containing a double
			// space, are dropped without logging.
			String[] note_and_duration = string.trim().split(" ");
			
			if (note_and_duration.length == 2) {
				String note = note_and_duration[0];
				int note_int = (int)DisplaySoundNote.fromString(note).getFreq();
				// When the name lookup yields 0, the token is tried as a number. So "440 100"
				// gives frequency 440 and duration 100 if the lookup returns 0 for it.
				if (note_int == 0) {
					try {
						note_int = Integer.valueOf(note);
					} catch (Exception e) {
						note_int = 0;
					}
				}
				
				int duration_int = 0;
				try {
					duration_int = Integer.valueOf(note_and_duration[1]);
				} catch (Exception e) {
					duration_int = 0;
				}
				
				Pair<Integer, Integer> pair = new Pair<Integer,Integer>(note_int, duration_int);
				toneList.add(pair);
			}
		}
		return toneList;
	}
	
	private List<Pair<Integer,Integer>> tonesOld() {
		List<Pair<Integer,Integer>> toneList = new ArrayList<Pair<Integer,Integer>>();
		String modified_value = value.replaceAll("/s", "0");
		String[] items = modified_value.split(" ");
		
		// Tokens alternate note and duration, so an odd count is rejected with an empty list and a
		// tone count of 0. An empty value splits into one empty token and is rejected the same
		// way.
		if (items.length % 2 == 0) {
			int item = 0;
			while (item < items.length) {
				
				String note = items[item];
				int note_int = (int)DisplaySoundNote.fromString(note).getFreq();
				if (note_int == 0) {
					// the note may be a number specifying the frequency
					try {
						note_int = Integer.valueOf(note);
					} catch (Exception e) {
						note_int = 0;
					}
				}
				
				int duration_int = 0;
				item++;
				
				try {
					String duration = items[item];
					duration_int = Integer.valueOf(duration);
				} catch (Exception e) {
					duration_int = 0;
				}
				
				Pair<Integer, Integer> pair = new Pair<Integer,Integer>(note_int, duration_int);
				toneList.add(pair);
				item++;
			}
		}
		else {
			L.e("tonesOld error decoding tones");
		}
		
		return toneList;
	}
	
}
