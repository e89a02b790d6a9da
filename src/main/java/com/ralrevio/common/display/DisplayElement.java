/*
 * Defines the common base for display elements, which fills itself from JSON, writes itself back
 * to JSON and encodes itself as bytes. The static fromJson picks a subclass from the "type" field
 * and then calls populateFromJson, which subclasses extend by calling super first. Subclass binary
 * encodings start with the header that binaryRepresentationForVersion builds here and append their
 * own fields. updateDataForProperty builds smaller messages that carry one changed property.
 * hydrate records the element's config index and its parent group and page, which getUpdateKey and
 * isEditable later read.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for all UI elements.
 * <p>
 * A frame describes the position and size of the element.
 */
public abstract class DisplayElement extends DisplayObject {

    private static final Logger L = new Logger("DisplayElement");
    
	/**
	 * Text names map to codes here, but the binary header takes its type byte from
	 * getDisplayElementType, not from this enum.
	 */
	public enum Type {
	    BITMAP(6),
	    INVALID(255),
		PAGE(1),
		RECT(3),
		STRING(4),
		TIMER(5);
		

	    private final byte code;
	    
	    private Type(int code) {
            this.code = (byte) code;
        }

	    public byte getCode() {
            return code;
        }

	    /**
	     * Matching ignores case and covers only "rect", "string" and "bitmap"; null and any other
	     * text, including "page" and "timer", give INVALID.
	     */
	    public static Type fromString(String s) {
	        if (s != null) {
	            if (s.equalsIgnoreCase("rect"))
	                return RECT;
	            if (s.equalsIgnoreCase("string"))
	                return STRING;
	            if (s.equalsIgnoreCase("bitmap"))
                    return BITMAP;
	            
	            return INVALID;
	        }
	        else
	            return INVALID;
	    }
	};
	
    /**
     * Required before encoding: binaryRepresentationForVersion and the FRAME update call asList on
     * it without a null check.
     */
    private DisplayFrame                mFrame;
    private boolean                     mHidden;
    
    /**
     * Set only through hydrate; stays 0 until then.
     */
    private int                         mCfgIndex;
    private DisplayElementGroup         mParentGroup    = null;
    private DisplayPage                 mParentPage     = null;
    
    /**
     * Free-form string properties read back by getCustom; a missing key yields null.
     */
    private Map<String, String>         mCustom         = new HashMap<>();
    /**
     * Null means no explicit "canEdit" was given, so isEditable asks the parent group, then the
     * page.
     */
    private Boolean                     mIsEditable     = null;

    public int getCfgIndex() {
        return mCfgIndex;
    }
    
    /**
     * Header layout: one byte of type code, one of binary key, one hidden flag (1 or 0), then one
     * byte per frame value. ByteArrayOutputStream.write(int) keeps only the low eight bits, so
     * frame values outside 0..255 wrap.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
    	
		ByteArrayOutputStream data = new ByteArrayOutputStream();

	    int type = getDisplayElementType().getCode();
		data.write(type);        
		
		int key = getBinaryKey();
		data.write(key);           
		
		// Encodes the flag as it stands at call time; DisplayElementBitmap changes it briefly
		// before calling here.
		int hidden = (mHidden) ? 1 : 0;
		data.write(hidden);
		
		List<Integer> frame = mFrame.asList();

		for (int val : frame)
		{
			data.write((byte)val);
		}
		
        return data.toByteArray();
	}
    
    /**
     * NB groups must return WF_DISPLAY_ELEMENT_INVALID
     */
    protected abstract DisplayElementType getDisplayElementType();

    /**
     * Hit-tests against getDisplayFrame, so a subclass that overrides that method also changes
     * which points count as inside.
     */
    public boolean contains(int x, int y) {
        return getDisplayFrame().contains(x, y);
    }

    public DisplayFrame getDisplayFrame() {
        return mFrame;
    }
    
    public List<Integer> getFrame() {
        return mFrame.asList();
    }
    
    public DisplayElementGroup getParentGroup() {
        return mParentGroup;
    }

    public DisplayPage getParentPage() {
        return mParentPage;
    }

    /**
     * Returns dynamic key.
     */
    public String getUpdateKey() {
        // Inside a group the key is qualified with the group's key, e.g. group "g1" and element
        // "label" give "g1.label"; outside a group it is the plain key.
        if (mParentGroup != null) {
            return mParentGroup.getKey() + "." + getKey();
        } else {
            return getKey();
        }
    }
    
    public boolean isVisible() {
        return !mHidden;
    }
    
    public boolean isHidden() {
    	return mHidden;
    }

    
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        // The frame and canEdit are replaced only when present in the JSON, so a missing entry
        // keeps the earlier value; "hidden" is always reset, defaulting to false.
        JSONArray jsonFrame = json.optJSONArray("frame");
        if (jsonFrame != null)
            mFrame = DisplayFrame.fromJson(jsonFrame);
        mHidden = JsonHelper.bool(json, "hidden", false);
        
        if (json.has("canEdit"))
            mIsEditable = JsonHelper.bool(json, "canEdit", true);
        
        mCustom = DisplayJsonHelper.queryMap(json, "custom", mCustom);
    }
    
    public void setFrame(List<Integer> frame) {
        mFrame = new DisplayFrame(frame);
    }

    public DisplayElement setVisible(boolean b) {
        mHidden = !b;
        return this;
    }
    
    public void setHidden(boolean b)
    {
    	mHidden = b;
    }

    /**
     * Writes "canEdit" only when it was set explicitly, so an inherited editability is not frozen
     * into the output on a round trip. Any JSONException turns the whole result into null.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            if (mFrame != null)
                json.put("frame", mFrame.toJson());

            json.put("hidden", mHidden);
            
            if (mIsEditable != null)
                json.put("canEdit", mIsEditable.booleanValue());
            
            // "type" comes from the subclass's getType, which is the same text that fromJson
            // dispatches on.
            json.put("type", getType());
            
            json.put("custom", DisplayJsonHelper.mapToJson(mCustom));
            
            return json;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public abstract String getType();
    
    
    /**
     * A property update is the binary key, the update type's code, then the payload: the frame
     * bytes for FRAME, or one hidden byte for HIDDEN. Any other update type gives null, which
     * subclasses can handle before delegating here.
     */
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType updateType) throws Exception
    {
    	ByteArrayOutputStream data = null;
    	
    	switch (updateType)
    	{
    		case FRAME:
    		{
    			L.i("updateDataForProperty", updateType);
    			
                data = new ByteArrayOutputStream();
                
                data.write(getBinaryKey());
                
                data.write(updateType.getCode());
                
                List<Integer> frame = mFrame.asList();
                
                for (int val : frame)
                {
            		data.write((byte)val);
                }
            	break;
    		}
    		case HIDDEN:
    		{
    			L.i("updateDataForProperty", updateType);
    			
                data = new ByteArrayOutputStream();
                
                data.write(getBinaryKey());
                
                data.write(updateType.getCode());
                
                data.write(mHidden ? 1: 0);
            	break;
    		}
    	}
    	
    	return data;
    }

	/**
	 * Links the element to its place in the configuration; without this call both parents stay
	 * null and getUpdateKey returns the bare key.
	 */
	protected void hydrate(int cfgIndex, DisplayPage parentPage, DisplayElementGroup parentGroup) {
        mCfgIndex = cfgIndex;
        mParentPage = parentPage;
        mParentGroup = parentGroup;
    }

    /**
     * A missing "type" field raises JSONException and yields null. Names this method does not
     * recognise, such as "timer" or "page", are logged and also yield null. A recognised element
     * is fully populated before it is returned.
     */
    public static DisplayElement fromJson(JSONObject json) {
        try {
            String type = json.getString("type");
            DisplayElement element = null;
            if (type.equals("bitmap"))
                element = new DisplayElementBitmap();
            else if (type.equals("group"))
                element = new DisplayElementGroup();
            else if (type.equals("rect"))
                element = new DisplayElementRect();
            else if (type.equals("string"))
                element = new DisplayElementString();
            else {
                L.e("fromJson unexpected class", type);
            }
            if (element != null) {
                element.populateFromJson(json);
            }

            return element;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public String getCustom(String key) {
        return mCustom.get(key);
    }
    
    /**
     * Resolution order is the explicit value, then the group's answer (which can itself climb
     * further), then the page's; an element with neither parent nor explicit value is editable.
     */
    public boolean isEditable() {
        
        if (mIsEditable != null) 
            return mIsEditable;

        final DisplayElementGroup parentGroup = mParentGroup;
        if (parentGroup != null)
            return parentGroup.isEditable();

        final DisplayPage parentPage = mParentPage;
        if (parentPage != null)
            return parentPage.isEditable();

        return true;
    }

}
