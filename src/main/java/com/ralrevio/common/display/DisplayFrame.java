/*
 * Wraps an immutable copy of the integers; fromJson and toJson convert to and from a JSON array.
 * The getters and contains read fixed indexes, so a list shorter than four throws
 * IndexOutOfBoundsException when a missing index is reached.
 */
package com.ralrevio.common.display;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Position and size of a display element, held as the list [x, y, width, height] in pixels.
 */
public class DisplayFrame {

    private final List<Integer> mFrame;

    public DisplayFrame(List<Integer> frame) {
        // Copying first means later changes to the caller's list do not reach this frame.
        mFrame = Collections.unmodifiableList(new ArrayList<>(frame));
    }

    public static DisplayFrame fromJson(JSONArray json) {
        List<Integer> frame = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            // optInt gives 0 for a null or non-numeric entry instead of throwing.
            frame.add(json.optInt(i));
        }
        return new DisplayFrame(frame);
    }

    public JSONArray toJson() {
        return new JSONArray(mFrame);
    }

    public List<Integer> asList() {
        return mFrame;
    }

    /**
     * The left and top edges are inside the frame, the right and bottom edges are not.
     */
    public boolean contains(int x, int y) {
        int left = mFrame.get(0);
        int top = mFrame.get(1);
        // Example: frame [10, 20, 100, 50] contains (10, 20) and (109, 69) but not (110, 20).
        return x >= left && x < left + getWidth() && y >= top && y < top + getHeight();
    }

    public int getWidth() {
        return mFrame.get(2);
    }

    public int getHeight() {
        return mFrame.get(3);
    }

}
