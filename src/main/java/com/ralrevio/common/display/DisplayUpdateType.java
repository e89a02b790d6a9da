/*
 * Labels the kinds of display layer update, each with a one-byte code from 0x00 to 0x0B.
 */
package com.ralrevio.common.display;

/**
 * The Display {@link DisplayUpdateType update type}.
 */
public enum DisplayUpdateType {
    VALUE(0x00),            // Contents of layer (value)
    FRAME(0x01),            // Frame of layer
    ALIGN(0x02),            // Alignment of layer
    FONT(0x03),             // Font
    FORMAT(0x04),           // Format
    MASK(0x05),             // Mask
    SCROLL(0x06),           // Scroll
    DELAY(0x07),            // Delay
    ENABLED(0x08),          // Enable/disable layer
    HIDDEN(0x09),           // Hidden
    VALUE_UINT8(0x0A),      // uint8 value
    VALUE_DECIMAL8(0x0B),   // decimal8 value
    ;
    
    private final byte code;
    
    private DisplayUpdateType(int code) {
        // The code is narrowed to a byte and then widened back by getCode. That is lossless for
        // 0x00 to 0x7F, but a code such as 0x80 would come back as -128.
        this.code = (byte) code;
    }
    
    public int getCode() {
        return code;
    }
}
