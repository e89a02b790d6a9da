/*
 * Crank-length capability in which set and get requests are sent by the send methods and their
 * outcomes are delivered through Listener callbacks carrying a success flag and a length.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.Distance;

public interface CrankLength extends Capability  {

    public interface Listener {

        public void onSetCrankLengthResponse(boolean result, Distance length);

        public void onGetCrankLengthResponse(boolean result, Distance length);
        
        public void onSetCrankLengthSupported(boolean isSupported);
    }

    public void addListener(Listener listener);

    public void removeListener(Listener listener);

    public Distance getCrankLength();
    
    /**
     * Returns a boxed Boolean, so callers must handle null as well as true and false.
     */
    public Boolean isSetCrankLengthSupported();

    public boolean sendSetCrankLength(Distance length);
    
    public boolean sendGetCrankLength();

}
