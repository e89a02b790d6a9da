/*
 * Holds the function name assigned to each of six button positions and converts it to and from
 * JSON. Callers read or set a slot by DisplayButtonPosition, and getCode reduces a slot's function
 * to a small numeric code. fromJson accepts either a flat object keyed by field name or an array
 * of key/action pairs; both forms write the same six fields, and toJson always produces the flat
 * form.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Button key & function mapping.
 */
public class DisplayButtonCfg {

    private static final String TAG = DisplayButtonCfg.class.getSimpleName();

    private static final Logger L = new Logger(TAG);

    /**
     * Each field holds a free-form function name, or null while unset; clearButtons sets all six
     * to empty strings instead.
     */
    private String buttonNorthEastTouched;
    
    private String buttonNorthWestTouched;
    
    private String buttonSouthEastTouched;
    
    private String buttonSouthWestTouched;

    private String buttonFrontTouched;

    private String buttonScreenTouched;

    /**
     * Returns null for a slot that was never set.
     */
    public String getButtonFunction(DisplayButtonPosition position) {
        switch (position) {
            case NORTH_EAST:
                return buttonNorthEastTouched;
            case NORTH_WEST:
                return buttonNorthWestTouched;
            case SOUTH_EAST:
                return buttonSouthEastTouched;
            case SOUTH_WEST:
                return buttonSouthWestTouched;
            case SCREEN:
                return buttonScreenTouched;
            case FRONT:
                return buttonFrontTouched;
        }
        return null;
    }

    /**
     * The comparison ignores case and surrounding whitespace: " HardwarePageLeft " becomes
     * "hardwarepageleft" and yields 1, "hardwarePageRight" yields 2, and any other function, an
     * empty string or an unset slot yields 0.
     */
    public byte getCode(DisplayButtonPosition position) {
        String lcButtonFunction = getButtonFunction(position);

        if (lcButtonFunction != null) {
            lcButtonFunction = lcButtonFunction.toLowerCase(Locale.US).trim();

            if (lcButtonFunction.equals("hardwarepageleft")) {
                return 1;
            } else if (lcButtonFunction.equals("hardwarepageright")) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Overwrites only the one slot; passing null unsets it, so toJson then omits that key.
     */
    public void setButtonFunction(DisplayButtonPosition position, String buttonFunction) {
        switch (position) {
            case NORTH_EAST:
                buttonNorthEastTouched = buttonFunction;
                break;
            case NORTH_WEST:
                buttonNorthWestTouched = buttonFunction;
                break;
            case SOUTH_EAST:
                buttonSouthEastTouched = buttonFunction;
                break;
            case SOUTH_WEST:
                buttonSouthWestTouched = buttonFunction;
                break;
            case SCREEN:
                buttonScreenTouched = buttonFunction;
                break;
            case FRONT:
                buttonFrontTouched = buttonFunction;
                break;
        }
    }

    /**
     * org.json's put drops a key whose value is null, so unset slots are left out of the output,
     * while slots cleared to empty strings appear as "". Returns null only if put throws.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put("buttonNorthEastTouched", buttonNorthEastTouched);
            json.put("buttonNorthWestTouched", buttonNorthWestTouched);
            json.put("buttonSouthEastTouched", buttonSouthEastTouched);
            json.put("buttonSouthWestTouched", buttonSouthWestTouched);
            json.put("buttonFrontTouched", buttonFrontTouched);
            json.put("buttonScreenTouched", buttonScreenTouched);

            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * @return DisplayButtonCfg if valid.
     */
    public static DisplayButtonCfg fromJson(Object data) {
        // Any JSONException, including the one raised below for unsupported input types, makes the
        // whole result null instead of a partial configuration.
        try {
            DisplayButtonCfg buttonCfg = new DisplayButtonCfg();
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;

                // Object form: each key that is present is copied into the field of the same name;
                // missing keys leave that field null.
                if (json.has("buttonNorthEastTouched")) {
                    buttonCfg.buttonNorthEastTouched =
                            json.getString("buttonNorthEastTouched");
                }
                if (json.has("buttonNorthWestTouched")) {
                    buttonCfg.buttonNorthWestTouched =
                            json.getString("buttonNorthWestTouched");
                }
                if (json.has("buttonSouthEastTouched")) {
                    buttonCfg.buttonSouthEastTouched =
                            json.getString("buttonSouthEastTouched");
                }
                if (json.has("buttonSouthWestTouched")) {
                    buttonCfg.buttonSouthWestTouched =
                            json.getString("buttonSouthWestTouched");
                }
                if (json.has("buttonFrontTouched")) {
                    buttonCfg.buttonFrontTouched =
                            json.getString("buttonFrontTouched");
                }
                if (json.has("buttonScreenTouched")) {
                    buttonCfg.buttonScreenTouched =
                            json.getString("buttonScreenTouched");
                }
            } else if (data instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) data;
                
                // Array form: each element must be an object, otherwise getJSONObject throws and
                // the whole result is null; elements lacking key or action are skipped silently,
                // and a later entry for the same key overwrites an earlier one.
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    if (json.has("key") && json.has("action")) {
                        String key = json.getString("key");
                        String action = json.getString("action");

                        if (key.equals("buttonNorthEastTouched")) {
                            buttonCfg.buttonNorthEastTouched = action;
                        } else if (key.equals("buttonNorthWestTouched")) {
                            buttonCfg.buttonNorthWestTouched = action;
                        } else if (key.equals("buttonSouthEastTouched")) {
                            buttonCfg.buttonSouthEastTouched = action;
                        } else if (key.equals("buttonSouthWestTouched")) {
                            buttonCfg.buttonSouthWestTouched = action;
                        } else if (key.equals("buttonFrontTouched")) {
                            buttonCfg.buttonFrontTouched = action;
                        } else if (key.equals("buttonScreenTouched")) {
                            buttonCfg.buttonScreenTouched = action;
                        } else {
                            // Unknown keys are logged and ignored rather than failing the parse.
                            L.e("fromJson unrecognized button key", key);
                        }
                    }
                }
            } else {
                // Thrown here so the catch below logs it and the method returns null.
                throw new JSONException("Unexpected DisplayButtonCfg json data "
                        + data.getClass().getSimpleName());
            }

            return buttonCfg;
        } catch (JSONException e) {
            L.e("fromJson " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets every slot to an empty string rather than null, so getCode returns 0 for all positions
     * and toJson still emits all six keys.
     */
    public void clearButtons() {
        L.i("clearButtons");
        buttonNorthEastTouched = "";
        buttonNorthWestTouched = "";
        buttonSouthEastTouched = "";
        buttonSouthWestTouched = "";
        buttonScreenTouched = "";
        buttonFrontTouched = "";
    }

}
