/*
 * Abstract base for pages and elements, holding a data source, a numeric binary key and a string
 * key. Subclasses supply the binary form and extend populateFromJson and toJson, calling the base
 * versions so that "key" round-trips. The source and binary key are not part of the JSON and are
 * set only through the setters.
 */
package com.ralrevio.common.display;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Page and Element classes derive from.
 */
public abstract class DisplayObject {
	
	private DisplayDataSource mSource = DisplayDataSource.WF_DISPLAY_DATA_SOURCE_DEFAULT;
	private int mBinaryKey;
	private String mKey;
	
	public abstract byte[] binaryRepresentationForVersion(int version) throws Exception;
	
	public final int getBinaryKey() {
		return mBinaryKey;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public final DisplayDataSource getSource() {
		return mSource;
	}
	
	public final byte getSourceCode() {
		return mSource.getCode();
	}
	
	public void populateFromJson(JSONObject jo) {
		mKey = jo.optString("key", "");
	}
	
	public final void setBinaryKey(int mBinaryKey) {
		this.mBinaryKey = mBinaryKey;
	}
	
	public final void setKey(String mKey) {
		this.mKey = mKey;
	}
	
	public final void setSource(DisplayDataSource mSource) {
		this.mSource = mSource;
	}

	public JSONObject toJson() {
		JSONObject result = null;
		try {
			result = new JSONObject();
			// A null mKey makes put remove the entry, so the output then has no "key".
			result.put("key", mKey);
		} catch (JSONException e) {
			throw new AssertionError(("fromJson " + e.getMessage()));
		}
		return result;
	}
}
