package com.garmin.fit;

/**
 * WahooIdMesg listener interface. Implement and
 * register with MesgBroadcaster to receive WahooIdMesg
 * messages during decode.
 * 
 * @see Decode
 * @see MesgBroadcaster
 */
public interface WahooIdMesgListener {

    /** 
     * Called during decode when a WahooIdMesg message has been received.
     * 
     * @param mesg A WahooIdMesg message
     */
    void onMesg(WahooIdMesg mesg);
    
}
