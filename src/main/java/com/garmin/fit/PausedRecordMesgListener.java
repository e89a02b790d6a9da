package com.garmin.fit;

/**
 * PausedRecordMesg listener interface. Implement and
 * register with MesgBroadcaster to receive PausedRecordMesg
 * messages during decode.
 * 
 * @see Decode
 * @see MesgBroadcaster
 */
public interface PausedRecordMesgListener {

    /** 
     * Called during decode when a PausedRecordMesg message has been received.
     * 
     * @param mesg A PausedRecordMesg message
     */
    void onMesg(PausedRecordMesg mesg);
    
}
