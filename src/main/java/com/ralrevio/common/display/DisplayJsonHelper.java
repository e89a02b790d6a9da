/*
 * Static JSON helpers for display objects. One reads the button configuration with a default; the
 * others convert between a flat JSONObject and a map of strings.
 */
package com.ralrevio.common.display;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DisplayJsonHelper {
	
	public static DisplayButtonCfg buttons(JSONObject jo) throws JSONException {
		// A missing "buttons" key yields a default DisplayButtonCfg; a present one that cannot be
		// parsed throws JSONException.
		if (jo.has("buttons")) {
			DisplayButtonCfg cfg = DisplayButtonCfg.fromJson(jo.get("buttons"));
			if (cfg == null) {
				throw new JSONException("buttons FAILED");
			}
			return cfg;
		}
		return new DisplayButtonCfg();
	}
	
	public static Map<String,String> jsonToMap(JSONObject jo) {
        Map<String, String> out = new HashMap<>();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into their text form, so numbers and booleans come
            // back as strings.
            String value = jo.optString(key);
            out.put(key, value);
        }
        
        return out;
    }
    
    public static Map<String, String> queryMap(JSONObject jo, String key, Map<String, String> defMap) {
        JSONObject custom = jo.optJSONObject(key);
        if (custom != null) {
            return jsonToMap(custom);
        }
        
        // When the key is absent or not an object, defMap itself is returned, not a copy.
        return defMap;
    }

    public static JSONObject mapToJson(Map<String, String> map) throws JSONException {
        JSONObject out = new JSONObject();
        
        for (Map.Entry<String, String> entry : map.entrySet()) {
            out.put(entry.getKey(), entry.getValue());
        }
        
        return out;
    }
}
