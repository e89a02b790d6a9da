package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;

/**
 * To communicate a device's basic product information.
 */
public class ANTPlusProductInformationPage extends ANTPlusDataPage {
    
    /** Supplemental version numbers of the firmware linking together loader, sections, patches etc. */
    private static final int    OFFSET_SOFTWARE_REVISION_SUP  = 2;
    private static final int    SIZE_SOFTWARE_REVISION_SUP    = 1;
    
    /** Main version number for the firmware of the entire device */
    private static final int    OFFSET_SOFTWARE_REVISION_MAIN = 3;
    private static final int    SIZE_SOFTWARE_REVISION_MAIN   = 1;
    
    /** Serial number of the device (non-supported devices are indicated by 0xFFFFFFFF UINT32_MAX) */
    private static final int    OFFSET_SERIAL_NUMBER          = 4;
    private static final int    SIZE_SERIAL_NUMBER            = 4;    
    
    private static final int NO_SOFTWARE_REVISION_SUP   = 255;
    
    private static final long   NO_SERIAL_NUMBER        = 0xFFFFFFFFL;
    
    private int     mSoftwareRevisionSupplemental;
    private int     mSoftwareRevisionMain;
    private long    mSerialNumber;
    
    /**
     * From raw data payload
     */
    public ANTPlusProductInformationPage(byte[] pData) {
        super(pData);
        // Byte 2 is the supplemental revision, byte 3 the main revision, bytes 4-7 the serial
        // number.
        this.mSoftwareRevisionSupplemental = (int) MessageUtils.numberFromBytes(pData, OFFSET_SOFTWARE_REVISION_SUP, SIZE_SOFTWARE_REVISION_SUP);
        this.mSoftwareRevisionMain = (int) MessageUtils.numberFromBytes(pData, OFFSET_SOFTWARE_REVISION_MAIN, SIZE_SOFTWARE_REVISION_MAIN);
        // Kept as a long because four unsigned bytes can exceed the int range.
        this.mSerialNumber = MessageUtils.numberFromBytes(pData, OFFSET_SERIAL_NUMBER, SIZE_SERIAL_NUMBER);
    }
    
    /**
     * @return version numbers of the firmware linking together loader, sections, patches etc. <br>(unsigned 8 bit int)
     */
    public int getSoftwareRevisionSupplemental() {
        return mSoftwareRevisionSupplemental;
    }

    /**
     * @return main version number for the firmware of the entire device <br>(unsigned 8 bit int)
     */
    public int getSoftwareRevisionMain() {
        return mSoftwareRevisionMain;
    }
    
    /**
     * @return the software revision as {@code <Main>.<Supplemental>}
     */
    public String getSoftwareRevisionName() {
        StringBuilder sb = new StringBuilder(String.valueOf(mSoftwareRevisionMain));
        // A supplemental value of 255 means none, so only the main number is shown; for example
        // main 4 and supplemental 2 give "4.2".
        if (mSoftwareRevisionSupplemental != NO_SOFTWARE_REVISION_SUP) {
            sb.append(".");
            sb.append(mSoftwareRevisionSupplemental);
        }
        
        return sb.toString();
    }
    /**
     * @return the serial number of the device
     */
    public long getSerialNumber() {
        return mSerialNumber;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ANT+ Product Info Page:");
        sb.append(" Software Revision="); sb.append(this.getSoftwareRevisionName());
        // 0xFFFFFFFF marks a device without a serial number, so it is left out of the text.
        if (mSerialNumber != NO_SERIAL_NUMBER) {
            sb.append(" Serial Number="); sb.append(mSerialNumber);
        }
        
        return sb.toString();
    }

}
