/*
 * Encodes a string element for the display in a layout chosen by protocol version: versions 1 and
 * 2 share one layout, and 3 and any unknown version use another. Strings without a key, or marked
 * constant, are encoded with a fixed binary key that the two layouts pick differently. Value
 * updates go through updateDataForString, which chooses between the plain text encoding and the
 * compact numeric forms. Alignment and font must be set, through JSON or the setters, before
 * encoding or toJson, because both read their codes without null checks.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.io.JsonHelper;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text element. Values consisting of a small whole or decimal number are sent
 * in a compact binary form on update.
 */
public class DisplayElementString extends DisplayElement {

    private static final Logger L = new Logger("DisplayElementString");

    private static final String TYPE = "string";

    private static final short WF_DISPLAY_NORMAL_FONT = 0x00;
    
    private static final short WF_DISPLAY_BOLD_FONT = 0x80;
    
    /**
     * The character 'i', written as one byte in the version 1/2 layout.
     */
    private static final short WF_DISPLAY_STRING_SCROLL = 'i';

    private static final short WF_DISPLAY_STRING_DELAY = 0;
    
    /**
     * Null until populateFromJson or setAlign runs.
     */
    private DisplayAlignment mAlign;
    private boolean          mBold;
    private DisplayColor     mColor = DisplayColor.BLACK;
    private boolean          mConstant;
    private DisplayFont      mFont;
    private String           mValue;
    /**
     * Fallback is 18; written in the version 3 layout only for updatable strings.
     */
    private byte             mMaxLength = 18;

    
    /**
     * Unknown versions are logged and encoded with the version 3 layout.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {
        
        switch (version) {
            case 3:
                return binaryRepresentationForVersion3(version);
                
            case 1:
            case 2:
                return binaryRepresentationForVersion1or2(version);
            
            default:
                L.e("binaryRepresentationForVersion unexpected version", version, "using v3");          
                return binaryRepresentationForVersion3(version);
        }
    }

    public DisplayAlignment getAlignment() {
        return mAlign;
    }

    public DisplayColor getColor() {
        return mColor;
    }

    public DisplayFont getFont() {
        return mFont;
    }

    public int getMaxLength() {
        return mMaxLength;
    }
    
    public String getValue() {
        return mValue;
    }
    
    public boolean isBold() {
        return mBold;
    }

    /**
     * A string is always constant if it doesn't have a key.
     * A string's constantness can only be overriden if it has a key.
     * 
     * @return is this string non-updateable
     */
    public boolean isConstant() {
        
        // A missing or empty key forces true whatever mConstant holds, since an element without a
        // key cannot be addressed by updates.
        String key = getKey();
        if (key == null || key.isEmpty())
            return true;
        
        return mConstant;
    }
    
    
    /**
     * Tries int first, then float, and normalises the text to the parsed form. Examples: "42"
     * gives VALUE_UINT8 then 42; "3.5" gives VALUE_DECIMAL8 then 3 and 5; "300" and "-5" parse as
     * ints outside 0..255 and fall through to the text form, because the float parse is tried only
     * after an int parse fails. The maxLength argument is not read.
     */
    public static byte[] updateDataForString(String update, byte maxLength) throws Exception {
        
        Integer wholeValue = null;
        Float fractionalValue = null;
        
        try {
            wholeValue = Integer.parseInt(update);
            // "007" becomes "7" here, so it is sent as the uint8 value 7.
            update = "" + wholeValue;
            
        } catch (NumberFormatException onfe) {
            try {
                fractionalValue = Float.parseFloat(update);
                update = "" + fractionalValue;
                
            } catch (NumberFormatException e) {
            }
        }
        
        ByteArrayOutputStream data = new ByteArrayOutputStream();

        if (wholeValue != null && wholeValue >= 0 && wholeValue <= 255) {
            data.write(DisplayUpdateType.VALUE_UINT8.getCode());
            data.write(wholeValue);
            L.v("updateDataForString WHOLE", update, wholeValue);
            
        } else if (fractionalValue != null) {
            int[] parts = getDecimal8Parts(fractionalValue);
            if (parts != null) {
                data.write(DisplayUpdateType.VALUE_DECIMAL8.getCode());
                data.write((byte)parts[0]);
                data.write((byte)parts[1]);
                L.v("updateDataForString FRACTIONAL", update, Arrays.toString(parts));
            }

        }
        
        // An empty buffer means neither numeric form applied, so the text is sent as a type byte,
        // a length byte and the bytes in the platform charset. write(int) keeps only the low eight
        // bits of the length.
        if (data.size() == 0) {
            data.write(DisplayUpdateType.VALUE.getCode());
            byte[] bytes = update.getBytes();
            data.write(bytes.length);
            data.write(bytes);
            L.v("updateDataForString STRING", update, Arrays.toString(bytes));
        }
        return data.toByteArray();
    }

    /**
     * Each field has a default when absent: black colour, not bold, not constant, empty value and
     * maxLength 18.
     */
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        mAlign = DisplayAlignment.fromString(json.optString("align", ""));
        mBold = JsonHelper.bool(json, "bold", false);
        mColor = DisplayColor.fromString(json.optString("color", ""), DisplayColor.BLACK);
        mConstant = JsonHelper.bool(json, "constant", false);
        mFont = DisplayFont.fromString(json.optString("font", ""));
        mValue = json.optString("value", "");
        // The cast keeps only the low eight bits of the JSON value.
        mMaxLength = (byte) json.optInt("maxLength", 18);
    }
    
    public DisplayElementString setAlign(DisplayAlignment align) {

    	this.mAlign = align;
        return this;
    }

    public DisplayElementString setBold(boolean bold) {
        this.mBold = bold;
        return this;
    }
    
    public DisplayElementString setConstant(boolean constant) {
        this.mConstant = constant;
        return this;
    }
    
    public DisplayElementString setFont(DisplayFont f) {
    	this.mFont = f;
    	return this;
    }
    
    public DisplayElementString setValue(String value) {
    	this.mValue = value;
    	return this;
    }
    
    @Override
    public JSONObject toJson() {
        
        try {
            
            JSONObject json = super.toJson();

            // Throws NullPointerException if align, font or value was never set; only
            // JSONException is caught.
            json.put("align", mAlign.getString());
            json.put("bold", mBold);
            json.put("color", mColor.getString());
            json.put("constant", isConstant());
            json.put("font", mFont.getString());
            json.put("value", mValue);
            json.put("maxLength", mMaxLength);
            
            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }
    
    @Override
    public String toString() {
        return "DisplayElementString [type=" + TYPE + ", key=" + getKey() + ", bold=" + mBold + ", constant=" + mConstant +
                ", align=" + mAlign + ", font=" + mFont + ", color=" + mColor + ", value=" + mValue + "]";
        
    }

    @Override
    public String getType() {
        return TYPE;
    }
    
    /**
     * VALUE messages are the binary key followed by updateDataForString's bytes; every other type
     * uses the base frame and hidden handling.
     */
    @Override
    public ByteArrayOutputStream updateDataForProperty(DisplayUpdateType updateType) throws Exception
    {
        
    	switch (updateType)
    	{
    		case VALUE :
    		{
                ByteArrayOutputStream data = new ByteArrayOutputStream();

                data.write(getBinaryKey());
                
                data.write(updateDataForString(mValue, mMaxLength));
                
                L.v("updateDataForProperty data=", Arrays.toString(data.toByteArray()));
                
    			return data;
    		}
    			
    		default:
    			return super.updateDataForProperty(updateType);
    	}
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_STRING;
    }
    
    /**
     * Layout: the base header, align, font with bold bit, colour, scroll byte, delay byte, value
     * length, value bytes.
     */
    private byte[] binaryRepresentationForVersion1or2(int version) throws Exception {

        String key = getKey();
        // Runs before the header is built so the header carries the constant key.
        if (key == null || key.isEmpty() || isConstant()) {
            setBinaryKey(-1);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        data.write(super.binaryRepresentationForVersion(version));

        byte[] valueBytes = mValue.getBytes();

        data.write(getAlignment().getCode());
        // Bold sets the top bit on the font code, e.g. code 2 becomes 0x82.
        data.write(getFont().getCode() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));
        data.write(getColor().getCode());

        data.write(WF_DISPLAY_STRING_SCROLL);
        data.write(WF_DISPLAY_STRING_DELAY);

        data.write(valueBytes.length);
        data.write(valueBytes);

        return data.toByteArray();
    }
    

    /**
     * Layout: the base header, align, font with bold bit, colour, max length (0 when constant),
     * source code, value length, value bytes.
     */
    private byte[] binaryRepresentationForVersion3(int version) throws Exception {   
        
        String key = getKey();
        // This changes the element itself: the constant flag and the key of 255 stay after the
        // call.
        if (key == null || key.isEmpty() || isConstant()) {
            setConstant(true);
            setBinaryKey(255);
        }

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        
        data.write(super.binaryRepresentationForVersion(version));
        
        byte[] valueBytes = mValue.getBytes();
        
        data.write(getAlignment().getCode());
        data.write(getFont().getCode() | (isBold() ? WF_DISPLAY_BOLD_FONT : WF_DISPLAY_NORMAL_FONT));
        data.write(getColor().getCode());
        // Only updatable strings reserve space; a constant string sends 0.
        data.write(!isConstant() ? mMaxLength : 0);
        data.write(getSource().getCode());
        data.write(valueBytes.length);
        data.write(valueBytes);

        return data.toByteArray();
    }
    

    /**
     * Splits the float's text form at the dot into two numbers in 0..255, e.g. 12.25 gives [12,
     * 25] and 3.0 gives [3, 0]. Returns null for negatives such as -1.5, for parts above 255, and
     * for exponent forms like 1.0E10, whose part after the dot does not parse as an int.
     */
    private static int[] getDecimal8Parts(float value) {

        String string = value + "";
       
        String[] parts = string.split("\\.");
        if (parts.length != 2)
            return null;
        
        // A fraction with a leading zero and more than one digit cannot be told apart from one
        // without it once parsed: "05" and "5" both give 5.
        if (parts[1].length() > 1 && parts[1].startsWith("0"))
            return null;            // 1.05 isn't OK

        try {
            int[] decimal8Parts = new int[2];
            
            decimal8Parts[0] = Integer.parseInt(parts[0]);
            if (decimal8Parts[0] < 0 || decimal8Parts[0] > 255)
                return null;
            
            decimal8Parts[1] = Integer.parseInt(parts[1]);
            if (decimal8Parts[1] < 0 || decimal8Parts[1] > 255)
                return null;
            
            return decimal8Parts;
            
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
