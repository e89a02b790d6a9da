/*
 * Models a bitmap element whose image is held as Base64 text and decoded into raw bytes only when
 * the element is encoded. The binary form adds a transparent colour code, a two-byte payload
 * length and the decoded image bytes to the common header. An element with no image data is
 * encoded as hidden while keeping its own hidden state unchanged afterwards. JSON carries the
 * image text under "value" and the colour under "transparentColor".
 */
package com.ralrevio.common.display;

import android.util.Base64;

import com.ralrevio.common.codecs.Encode;
import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementBitmap extends DisplayElement {

    private static final Logger L = new Logger("DisplayElementBitmap");

    private static final String TYPE = "bitmap";

    /**
     * Defaults to NONE and falls back to NONE when the JSON colour is missing or cannot be parsed.
     */
    private DisplayColor transparentColor = DisplayColor.NONE;
    /**
     * Base64 text; populateFromJson sets it to "" when "value" is absent, but setValue accepts any
     * string.
     */
    private String imageBase64;

    /**
     * Returns the image as raw decoded bytes, which is exactly the payload the binary form
     * carries; an empty string decodes to an empty array.
     */
    public byte[] encodeBitmapString() {

        // Base64.decode takes the text with or without its '=' padding.
        byte[] imageByteArray = Base64.decode(imageBase64, Base64.DEFAULT);

        return imageByteArray;
    }

    /**
     * Layout: the base header, one transparent-colour byte, a two-byte length, then the image
     * bytes.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {

        boolean hidden = isHidden();

        // Hiding first makes the base header carry hidden=1 for an element without an image, e.g.
        // value "" gives a hidden flag of 1 and a payload length of 0.
        if (imageBase64 == null || imageBase64.isEmpty())
            setHidden(true);

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        // The base header must come first; the colour and image fields follow it in this order.
        data.write(super.binaryRepresentationForVersion(version));
        
        byte[] imageByteArray = new byte[0];

        if (hasValidBitsPerPixel()) {
            imageByteArray = encodeBitmapString();
        }
        
        data.write(getTransparentDisplayColor().getCode());
        data.write(Encode.uint16_LE(imageByteArray.length)); // payload length: 2 bytes
        data.write(imageByteArray);
        
        // NB Need to put the hidden element value back in case the caller has a reference
        // to our element.
        setHidden(hidden);

        return data.toByteArray();
    }

    @Deprecated
    public String getTransparentColor() {
        return transparentColor.getString();
    }
    
    public DisplayColor getTransparentDisplayColor() {
        return transparentColor;
    }

    public String getValue() {
        return imageBase64;
    }

    /**
     * Calls super first so the frame, key and hidden flag are set before the bitmap fields.
     */
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);
        transparentColor = DisplayColor.fromString(json.optString("transparentColor", ""),
                DisplayColor.NONE);

        // Keeps the text as given; it is decoded later, by encodeBitmapString.
        imageBase64 = json.optString("value", "");
    }

    public void setValue(String wfValue) {
        this.imageBase64 = wfValue;
    }

    /**
     * Adds the colour and image text to the common fields; a JSONException makes the result null.
     */
    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();
            json.put("transparentColor", transparentColor);
            json.put("value", imageBase64);

            return json;
        } catch (JSONException e) {
            L.e("toJson " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementBitmap [type=" + TYPE + ", key=" + getKey() +
                ", value=" + imageBase64 + ", transparentColor=" + transparentColor + "]";
    }

    private int bitsPerPixel() {

        byte[] dataB = imageData();

        DisplayFrame displayFrame = getDisplayFrame();

        long area = displayFrame.getWidth() * displayFrame.getHeight();

        long areaInBytes = area + (area % 8);

        long bits = dataB.length * 8L;

        if ((bits > 0) && (bits % areaInBytes == 0))
            return (int) (bits / areaInBytes);

        return 0;
    }

    private byte[] imageData() {
        return wf_dataWithBase64Encoding(imageBase64);
    }
    
    private static byte[] wf_dataWithBase64Encoding(String encodedBase64String)
    {
        if (encodedBase64String.length() % 4 != 0)
        {
            return null;
        }
        final String xmlEncodedString = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><data>%s</data></plist>", encodedBase64String);
        byte[] xmlData = Base64.decode(xmlEncodedString, Base64.DEFAULT);

        return xmlData;
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_BITMAP;
    }
 
    private boolean hasValidBitsPerPixel(){
        return true;
    }

    @Override
    public String getType() {
        return "bitmap";
    }

}
