/*
 * Plain holder for the screen size, the orientation and a tablet flag. Every field starts at 0 or
 * false until a setter runs, and nothing checks the values given.
 */
package com.qualario.jetblackpro.models;

/**
 * Screen size, orientation and tablet flag of the device.
 */
public class DeviceInfoModel {

    private int width;
    private int height;
    /**
     * Stored exactly as given; no mapping to orientation constants happens here.
     */
    private int orientation;
    private boolean tablet;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isTablet() {
        return tablet;
    }

    public void setTablet(boolean tablet) {
        this.tablet = tablet;
    }
}
