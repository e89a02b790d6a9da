/*
 * Wraps an eight-byte ANT data message payload, reads its first byte as the page number, and
 * prints the payload as hex. Equality and hashing depend only on the payload bytes, and both are
 * final, so subclasses that decode the same bytes cannot change how pages compare.
 */
package com.ralrevio.connector.pages;

import com.dsi.ant.message.MessageUtils;

import java.util.Arrays;

public class ANTDataPage {
    
    public static final int OFFSET_DATA_PAGE_NUMBER = 0;
    
    public static final int RESERVED_BYTE = 0xFF;
    
    protected final byte[] mPayload;
    
    /**
     * @param payload  Data Message Payload
     */
    public ANTDataPage(byte[] payload) {
        
        // Any length other than eight is rejected before anything is stored; a null payload fails
        // here with a NullPointerException.
        if (payload.length != 8)
            throw new IllegalArgumentException("Invalid length data message payload"); //$NON-NLS-1$

        // The caller's array is stored as given, so later writes to it show up in the getters and
        // in equality.
        mPayload = payload;
    }

    /**
     * @return Data page number
     */
    public int getPageNumber() {
        return MessageUtils.numberFromByte(mPayload, OFFSET_DATA_PAGE_NUMBER);
    }

    /**
     * @return Data Page Payload
     */
    public byte[] getDataMessagePayload() {
        // Returns the stored array itself, so writing to the result changes this page.
        return mPayload;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        
        if (obj == null || !(obj instanceof ANTDataPage)) 
            return false; 
        else {
            ANTDataPage p = (ANTDataPage) obj;
            // Two pages are equal when their arrays match element by element, even if they are
            // different subclasses of ANTDataPage.
            return Arrays.equals(mPayload, p.mPayload);
        }
    }
    
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 7;
        // The hash is built from the payload contents alone, which keeps it consistent with
        // equals.
        result = prime * result + Arrays.hashCode(mPayload);
        return result;
    }
    
    @Override
    public String toString() {
        return getPayloadAsString();
    }
    
    /**
     * @return Pretty printed payload
     */
    protected String getPayloadAsString() {
        return MessageUtils.getHexString(mPayload);
    }
}
