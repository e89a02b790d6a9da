/*
 * Parses a fixed summary record into immutable typed values and exposes them through the
 * ActivityDownload.ActivitySummary interface. Both static decoders read the same five fields in
 * wire order from the Decoder's current position. This advances the Decoder by 4 + 4 + 1 + 4 + 1 =
 * 14 bytes, so consecutive records in one buffer can be read by repeated calls. TXCP_Activity
 * later reads startTime back as milliseconds to anchor its samples.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.common.datatypes.Rate;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.connector.capabilities.ActivityDownload;
import com.ralrevio.connector.capabilities.ActivityType;

/**
 * Summary of one activity recorded by the device. On the wire it is a 14-byte record: uint32
 * start time (seconds since the TimeInstant reference, the key the device uses for activities),
 * uint32 duration in seconds, uint8 activity type code, uint32 motion count, uint8 average heart
 * rate in bpm.
 */
public class TXCP_Summary implements ActivityDownload.ActivitySummary {

    /**
     * All five fields are set once by the private constructor, so only the static decoders create
     * instances.
     */
    private final TimeInstant startTime;
    private final TimePeriod duration;
    private final ActivityType activityType;
    private final int motionCount;
    private final Rate avgHeartrate;

    private TXCP_Summary(TimeInstant startTime, TimePeriod duration, ActivityType activityType, int motionCount, Rate avgHeartrate) {
        this.startTime = startTime;
        this.duration = duration;
        this.activityType = activityType;
        this.motionCount = motionCount;
        this.avgHeartrate = avgHeartrate;
    }

    /**
     * The activity in progress, in the same record: duration and counts so far.
     */
    public static TXCP_Summary decodeCurrentSessionInfo(int format, Decoder decoder) {
        // Delegates with the same arguments, so the in-progress record decodes exactly like a
        // stored one.
        return decodeSessionSummaryInfo(format, decoder);
    }

    /**
     * Formats 0 and 1 share the record layout. An unknown activity type code gives a null type.
     */
    public static TXCP_Summary decodeSessionSummaryInfo(int format, Decoder decoder) {
        // Field order matters: each read advances the Decoder, so reordering these lines would
        // misread every later field.
        final TimeInstant startTime = TimeInstant.fromSecondsSinceRef(decoder.uint32());
        final TimePeriod duration = TimePeriod.fromSeconds(decoder.uint32());
        final ActivityType activityType = ActivityType.fromCode(decoder.uint8());
        // uint32 is narrowed to int, so a count of 0x80000000 or more comes out negative, e.g.
        // 0x80000000 reads as -2,147,483,648.
        final int motionCount = (int) decoder.uint32();
        // A single byte limits the average to the range 0 to 255 bpm.
        final Rate avgHeartrate = Rate.fromEventsPerMinute(decoder.uint8());
        return new TXCP_Summary(startTime, duration, activityType, motionCount, avgHeartrate);
    }

    @Override
    public ActivityType getActivityType() {
        return activityType;
    }

    @Override
    public TimeInstant getStartTime() {
        return startTime;
    }

    @Override
    public TimePeriod getDuration() {
        return duration;
    }

    @Override
    public int getMotionCount() {
        return motionCount;
    }

    @Override
    public Rate getAvgHeartrate() {
        return avgHeartrate;
    }

    @Override
    public String toString() {
        return "TXCP_Summary [startTime=" + startTime + ", duration=" + duration + ", activityType=" + activityType
                + ", motionCount=" + motionCount + ", avgHeartrate=" + avgHeartrate + "]";
    }

}
