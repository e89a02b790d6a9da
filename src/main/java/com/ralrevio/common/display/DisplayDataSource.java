package com.ralrevio.common.display;

enum DisplayDataSource {
    WF_DISPLAY_DATA_SOURCE_DEFAULT(0x00),       // 0x00
    WF_DISPLAY_DATA_SOURCE_SYSTEM(0x01),        // 0x01 - key is system string or sound
    WF_DISPLAY_DATA_SOURCE_GLOBAL(0x02),        // 0x02 - key is global string or sound or bitmapId
    WF_DISPLAY_DATA_SOURCE_INVALID(0xFF);       // 0xFF

    /**
     * The code is stored as a byte, so 0xFF reads back from getCode() as -1.
     */
    private byte code;

    private DisplayDataSource(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * setCode changes the shared enum constant for everyone who uses it.
     */
    public void setCode(byte code) {
        this.code = code;
    }
    
}
