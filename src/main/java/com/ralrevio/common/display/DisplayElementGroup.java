/*
 * Represents a group element that holds an ordered list of child elements and emits no bytes of
 * its own. Its children are parsed from the "elements" JSON array through DisplayElement.fromJson
 * and written back to that array in the same order. It reports the INVALID element type, and its
 * key prefixes the update keys of the children that list it as their parent group. Children can be
 * looked up by key or read as the live list.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementGroup extends DisplayElement {

    @SuppressWarnings("unused")
    private static final String TAG = "DisplayElementGroup";

    private static final Logger L = new Logger("DisplayElementGroup");

    private static final String TYPE = "group";

    /**
     * Keeps the children in JSON order; populateFromJson appends to it, so populating twice adds
     * the children a second time.
     */
    private final List<DisplayElement> elements = new ArrayList<>();

    /**
     * Returns null, not an empty array, so callers must not write the result directly.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws IOException {
    	
    	//Groups send their children data internally
    	return null;
	}
    
    /**
     * The INVALID code (255) marks a group, as the base class requires.
     */
    @Override
    protected DisplayElementType getDisplayElementType()
    {
    	return DisplayElementType.WF_DISPLAY_ELEMENT_INVALID;
    }
    
    /**
     * Scans the children in order and returns the first one whose key matches, or null; nested
     * groups are not searched.
     */
    public DisplayElement getElement(String key) {
        
        for (DisplayElement element : elements) {
            String ekey = element.getKey();
            if (ekey.equals(key))
                return element;
        }
        return null;
    }

    /**
     * Returns the backing list itself, so changes made by the caller change the group.
     */
    public List<DisplayElement> getElements() {
        return elements;
    }

    /**
     * Loads the common fields first, then the children.
     */
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        try {
            // A missing "elements" key leaves the group empty; a JSONException part-way through
            // keeps the children already added and drops the rest.
            if (json.has("elements")) {
                JSONArray jsonElements = json.getJSONArray("elements");
                for (int ii = 0; ii < jsonElements.length(); ii++) {
                    JSONObject jsonElement = jsonElements.getJSONObject(ii);
                    DisplayElement element = DisplayElement.fromJson(jsonElement);
                    // A child that fromJson cannot build is logged and skipped, so list positions
                    // can differ from the JSON indices.
                    if (element != null) {
                        elements.add(element);
                    } else {
                        L.e("populateFromJson failed to parse element index", ii);
                    }
                }
            }
        } catch (JSONException e) {
            L.e("populateFromJson " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serialises each child with its own toJson, so nested groups recurse.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            JSONArray jsonElements = new JSONArray();
            for (DisplayElement element : elements) {
                jsonElements.put(element.toJson());
            }
            json.put("elements", jsonElements);
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementGroup [type=" + getType() + ", elements=" + elements + ", key=" + getKey() + ", frame=" + getFrame() + "]";
    }

    @Override
    public String getType() {
        return "group";
    }

}
