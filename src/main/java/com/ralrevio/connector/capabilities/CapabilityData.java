/*
 * Base Capability.Data implementation that holds one final TimeInstant, given by subclasses at
 * construction, and answers both time getters from it.
 */
package com.ralrevio.connector.capabilities;

import com.ralrevio.common.datatypes.TimeInstant;

import java.text.DecimalFormat;

public class CapabilityData implements Capability.Data {

    /**
     * Shared two-decimal formatter available to subclasses.
     */
    protected static final DecimalFormat sDecimalFormat = new DecimalFormat("#.00");

    private final TimeInstant time;

    public CapabilityData(TimeInstant time) {
        this.time = time;
    }

    @Override
    public TimeInstant getTime() {
        return time;
    }

    @Override
    public long getTimeMs() {
        return time.asMs();
    }
}
