package com.ralrevio.connector.pages.antplus;

import com.dsi.ant.message.MessageUtils;
import com.ralrevio.connector.conn.devices.ant.ANTPlusManufacturer;

/**
 * To communicate a device's basic manufacturer information.
 */
public class ANTPlusManufacturersInformationPage extends ANTPlusDataPage {
    /** Current hardware revision of the Device */
    private static final int OFFSET_HARDWARE_REVISION = 3;
    private static final int SIZE_HARDWARE_REVISION   = 1;
    
    /** Unique manufacturer ID assigned by the ANT+ Alliance */
    private static final int OFFSET_MANUFACTURER_ID  = 4;
    private static final int SIZE_MANUFACTURER_ID    = 2;
    
    /** Unique model number selected by the manufacturer to represent the model */
    private static final int   OFFSET_MODEL_NUMBER   = 6;
    private static final int   SIZE_MODEL_NUMBER     = 2;
    
    private int mHardwareRevision;
    private int mManufacturerId;
    private int mModelNumber;
    
    /**
     * From raw data payload
     */
    public ANTPlusManufacturersInformationPage(byte[] pData) {
        super(pData);
        // Byte 3 is the hardware revision; bytes 4-5 and 6-7 are two-byte fields read in the order
        // numberFromBytes defines.
        mHardwareRevision = (int) MessageUtils.numberFromBytes(pData, OFFSET_HARDWARE_REVISION, SIZE_HARDWARE_REVISION);
        mManufacturerId = (int) MessageUtils.numberFromBytes(pData, OFFSET_MANUFACTURER_ID, SIZE_MANUFACTURER_ID);
        mModelNumber = (int) MessageUtils.numberFromBytes(pData, OFFSET_MODEL_NUMBER, SIZE_MODEL_NUMBER);
    }

    /**
     * @return unique hardware revision
     */
    public int getHardwareRevision() {
        return mHardwareRevision;
    }

    /**
     * @return unique manufacturer ID assigned by the ANT+ Alliance <br>(unsigned 16 bit int)
     */
    public int getManufacturerId() {
        return mManufacturerId;
    }
    
    /**
     * @return ANTPlusManufacturer
     */
    public ANTPlusManufacturer getAntPlusManufacturer() {
        // The raw ID is mapped each call, so the stored number stays the source of truth.
        return ANTPlusManufacturer.fromCode(mManufacturerId);
    }

    /**
     * @return unique model number selected by the manufacturer to represent the model <br>(unsigned 16 bit int)
     */
    public int getModelNumber() {
        return mModelNumber;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("ANT+ Manufacturer Info Page: ");
        sb.append("Hardware Revision="); sb.append(mHardwareRevision); sb.append(" ");
        sb.append("Manufacturer ID="); sb.append(mManufacturerId); sb.append(" ");
        sb.append("Model Number="); sb.append(mModelNumber);
        
        return sb.toString();
    }

}
