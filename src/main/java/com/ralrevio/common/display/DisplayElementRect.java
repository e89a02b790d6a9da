/*
 * Models a rectangle element with a stroke colour and a fill colour. Its binary form is the common
 * header followed by the two colour codes. populateFromJson keeps the current colours when the
 * JSON omits or garbles them, and the setters refuse null, so encoding always has a colour to
 * read.
 */
package com.ralrevio.common.display;

import com.ralrevio.common.log.Logger;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayElementRect extends DisplayElement {

    private static final Logger L = new Logger("DisplayElementRect");

    private static final String TYPE = "rect";

    /**
     * Defaults: a black stroke with no fill.
     */
    private DisplayColor      color     = DisplayColor.BLACK;
    private DisplayColor      fillColor = DisplayColor.NONE;

    /**
     * Layout: the base header, the stroke colour code, then the fill colour code, one byte each.
     */
    @Override
    public byte[] binaryRepresentationForVersion(int version) throws Exception {

        ByteArrayOutputStream data = new ByteArrayOutputStream();

        data.write(super.binaryRepresentationForVersion(version));

        data.write(getDisplayColor().getCode());
        data.write(getFillDisplayColor().getCode());

        return data.toByteArray();
    }

    @Override
    protected DisplayElementType getDisplayElementType() {
        return DisplayElementType.WF_DISPLAY_ELEMENT_RECT;
    }

    @Deprecated
    public String getColor() {
        return color.getString();
    }

    public DisplayColor getDisplayColor() {
        return color;
    }

    /**
     * Rejects null so getCode never runs on a missing colour while encoding.
     */
    public void setDisplayColor(DisplayColor color) {
        if (color == null)
            throw new IllegalArgumentException("color cannot be null");

        this.color = color;
    }

    /**
     * Builds a fresh DisplayFrame from the frame list on every call instead of returning the
     * stored field, so contains() runs against a new object each time.
     */
    @Override
    public DisplayFrame getDisplayFrame() {
        return new DisplayFrame(getFrame());
    }

    @Deprecated
    public String getFillColor() {
        return fillColor.getString();
    }

    public DisplayColor getFillDisplayColor() {
        return fillColor;
    }

    public void setFillDisplayColor(DisplayColor fillColor) {
        if (fillColor == null)
            throw new IllegalArgumentException("color cannot be null");

        this.fillColor = fillColor;
    }

    /**
     * Calls super first, then the colours.
     */
    @Override
    public void populateFromJson(JSONObject json) {
        super.populateFromJson(json);

        // The current value serves as the fallback, so missing keys keep BLACK and NONE or
        // whatever was set earlier.
        color = DisplayColor.fromString(json.optString("color", ""), color);
        fillColor = DisplayColor.fromString(json.optString("fillColor", ""), fillColor);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject json = super.toJson();

            json.put("color", color);
            json.put("fillColor", fillColor);

            return json;
        } catch (JSONException e) {
            L.e("toJson JSONException", e);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return "DisplayElementRect [" + TYPE + ", key=" + getKey() +
                ", color=" + color + ", fillColor=" + fillColor + "]";
    }

    @Override
    public String getType() {
        return "rect";
    }

}
