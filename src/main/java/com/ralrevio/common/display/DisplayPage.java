/*
 * Represents a display page: an ordered list of elements (some of them groups), a button
 * configuration, custom string properties, flags and a sound reference. populateFromJson and
 * toJson carry these through JSON, and copy reuses that round trip. Fields outside the JSON
 * (bitmap, binary key, source, sound source and sound binary key) are therefore lost on copy.
 * binaryRepresentationForVersion writes a page header followed by each element's own binary form,
 * with top-level groups replaced by their members.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPage extends DisplayObject {
	
	private static final Logger L = new Logger("DisplayPage");
	
	private Bitmap mBitmap;
	private DisplayButtonCfg mButtons = new DisplayButtonCfg();
	private Map<String, String> mCustom = new HashMap<String, String>();
	private String mComment;
	private final List<DisplayElement> mElements = new ArrayList<DisplayElement>();
	private boolean mHidden;
	private int mPageIndex = 0;
	private int mSoundBinaryKey;
	private DisplayDataSource soundSource;
	private String mSoundKey;
	private boolean mIsEditable = true;
	
	@Override
	public byte[] binaryRepresentationForVersion(int version) throws Exception {
		ByteArrayOutputStream outBaos = new ByteArrayOutputStream();
		
		// Flattening here keeps the element count and the records that follow in agreement. Two
		// plain elements and a group of three give a count of 5 and five records.
		final List<DisplayElement> elements = getAllElements();
		
		outBaos.write(DisplayElementType.WF_DISPLAY_ELEMENT_PAGE.getCode());
		outBaos.write(getBinaryKey());
		outBaos.write((mHidden) ? 1 : 0);
		// write(int) keeps only the low byte of the count.
		outBaos.write(elements.size());
		// From version 3 on, the header also carries the sound source code and sound binary key.
		// setSoundSource must be called first, because soundSource has no default.
		if (version >= 3) {
			outBaos.write(soundSource.getCode());
			outBaos.write(mSoundBinaryKey);
		}
		
		for (DisplayElement displayElement : elements) {
			byte[] binaryData = displayElement.binaryRepresentationForVersion(version);
			outBaos.write(binaryData);
		}
		
		return outBaos.toByteArray();
	}
	
	public DisplayPage copy() {
		return DisplayPage.fromJson(this.toJson());
	}
	
	/**
	 * @return the elements, including those inside groups, with the given updateKey
	 */
	public List<DisplayElement> findElementsWithUpdateKey(String updateKey) {
		final List<DisplayElement> out = new ArrayList<DisplayElement>();
		
		for (DisplayElement element : getAllElements()) {
			// equals is called on the argument, so updateKey must not be null; elements whose
			// update key is null never match.
			if (updateKey.equals(element.getUpdateKey())) {
				out.add(element);
			}
		}
		return out;
	}
	
	/**
	 * Groups are replaced by the elements they contain.
	 * 
	 * @return list of all the elements in the page
	 */
	public List<DisplayElement> getAllElements() {
		final List<DisplayElement> out = new ArrayList<DisplayElement>();
		
		for (DisplayElement displayElement : mElements) {
			// Only top-level groups are expanded; their members are added in the order the group
			// returns them.
			if (displayElement instanceof DisplayElementGroup) {
				DisplayElementGroup g = (DisplayElementGroup)displayElement;
				out.addAll(g.getElements());
			}
			else {
				out.add(displayElement);
			}
		}
		return out;
	}
	
	public Bitmap getBitmap() {
		return mBitmap;
	}
	
	public DisplayButtonCfg getButtonCfg() {
		return mButtons;
	}
	
	public String getComment() {
		return mComment;
	}
	
	/** Get a custom property */
	public String getCustom(String key) {
		return mCustom.get(key);
	}
	
	/**
	 * @return a new list containing all the elements in this page
	 */
	public List<DisplayElement> getElements() {
		// The returned list is a copy with groups left intact. Changing it does not change the
		// page, but the elements themselves are shared.
		return new ArrayList<DisplayElement>(mElements);
	}
	
	/**
	 * @deprecated use findElementsWithUpdateKey
	 * 
	 * @return List<DisplayElement> of elements with corresponding updateKey
	 */
	@Deprecated
	public List<DisplayElement> getElementsForKey(String updateKey) {
		return findElementsWithUpdateKey(updateKey);
	}
	
	public List<DisplayElementGroup> getGroups() {
		final List<DisplayElementGroup> out = new ArrayList<DisplayElementGroup>();
		// Collects top-level groups only.
		for (DisplayElement element : mElements) {
			if (element instanceof DisplayElementGroup) {
				out.add((DisplayElementGroup)element);
			}
		}
		return out;
	}
	
	public int getPageIndex() {
		return mPageIndex;
	}
	
	public String getSoundKey() {
		return mSoundKey;
	}
	
	public boolean isEditable() {
		return mIsEditable;
	}
	
	public boolean isHidden() {
		return mHidden;
	}
	
	@Override
	public void populateFromJson(JSONObject jo) {
		super.populateFromJson(jo);
		try {
			// If the buttons fail to parse, the JSONException skips every later field, so those
			// fields keep their previous values.
			mButtons = DisplayJsonHelper.buttons(jo);
			// The current map is passed as the default, so it is kept when "custom" is absent or
			// not an object.
			mCustom = DisplayJsonHelper.queryMap(jo, "custom", mCustom);
			mHidden = JsonHelper.bool(jo, "hidden", false);
			mComment = jo.optString("comment", "");
			mPageIndex = jo.optInt("pageIndex", 0);
			mSoundKey = jo.optString("soundKey", "");
			mIsEditable = JsonHelper.bool(jo, "canEdit", true);
			
			// Parsed elements are appended to mElements, which is not cleared first, so populating
			// an existing page adds to its elements. Elements that fail to parse are logged and
			// skipped, so the later ones shift down.
			if (jo.has("elements")) {
				final JSONArray ja = jo.getJSONArray("elements");
				for (int ii = 0; ii < ja.length(); ii++) {
					final DisplayElement element = DisplayElement.fromJson(ja.getJSONObject(ii));
					if (element != null) {
						mElements.add(element);
					}
					else {
						L.e("populateFromJson failed to parse element index", ii);
					}
				}
			}
		} catch (JSONException e) {
			L.e("populateFromJson " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	public DisplayPage setBitmap(Bitmap bitmap) {
		this.mBitmap = bitmap;
		return this;
	}
	
	public DisplayPage setComment(String comment) {
		this.mComment = comment;
		return this;
	}
	
	public DisplayPage setCustom(String key, String value) {
		// A null value removes the property.
		if (value != null) {
			mCustom.put(key, value);
		}
		else {
			mCustom.remove(key);
		}
		return this;
	}
	
	public DisplayPage setHidden(boolean hide) {
		this.mHidden = hide;
		return this;
	}
	
	public DisplayPage setSoundBinaryKey(int soundBinaryKey) {
		this.mSoundBinaryKey = soundBinaryKey;
		return this;
	}
	
	public DisplayPage setSoundSource(DisplayDataSource source) {
		this.soundSource = source;
		return this;
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject out = null;
		try {
			out = super.toJson();
			out.put("buttons", mButtons.toJson());
			out.put("custom", DisplayJsonHelper.mapToJson(mCustom));
			
			JSONArray elementsArray = new JSONArray();
			// Top-level elements are written as they are and groups through their own toJson, so
			// the nesting survives a round trip.
			for (DisplayElement element : mElements) {
				elementsArray.put(element.toJson());
			}
			out.put("elements", elementsArray);
			
			out.put("hidden", mHidden);
			out.put("comment", mComment);
			out.put("pageIndex", mPageIndex);
			out.put("soundKey", mSoundKey);
			out.put("canEdit", mIsEditable);
			return out;
			
		} catch (JSONException e) {
			L.e("toJson " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Package-private; sets the page index and returns this for chaining.
	 */
	DisplayPage hydrate(int index) {
		this.mPageIndex = index;
		return this;
	}
	
	public static DisplayPage fromJson(JSONObject jo) {
		DisplayPage out = new DisplayPage();
		out.populateFromJson(jo);
		return out;
	}
	
	/**
	 * Unlike the JSONObject overload, which always returns a page, this overload returns null when
	 * the text is not valid JSON.
	 */
	public static DisplayPage fromJson(String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			return fromJson(jsonObject);
		} catch (JSONException e) {
			L.e("fromJson (string) " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	public String toString() {
		return "DisplayPage [pageIndex=" + mPageIndex + "]";
	}
}
