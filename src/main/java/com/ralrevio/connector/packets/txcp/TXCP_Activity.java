/*
 * Decodes a downloaded activity body into samples anchored at the summary's start time, and
 * returns both through the ActivityDownload.Activity interface. decode first checks that the body
 * length is a whole number of records. It then walks the records in order with a Decoder, turning
 * each relative time into an absolute millisecond timestamp. The summary must already be decoded,
 * because it supplies that start time.
 */
package com.ralrevio.connector.packets.txcp;

import com.ralrevio.common.codecs.Decoder;
import com.ralrevio.connector.capabilities.ActivityDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity downloaded from the device: its summary and the samples of the activity body. The
 * body is a run of 5-byte records: uint16 seconds since the activity start, uint8 heart rate in
 * bpm, uint8 cadence in rpm, uint8 flags (bit 0: double tap).
 */
public class TXCP_Activity implements ActivityDownload.Activity {

    private static final int RECORD_SIZE = 5;

    /**
     * Immutable value for one record; timeMs is an absolute time in milliseconds, not the record's
     * offset.
     */
    private static class Sample implements ActivityDownload.ActivitySample {
        final long timeMs;
        final int heartrateBpm;
        final int cadenceRpm;
        final boolean doubleTap;

        Sample(long timeMs, int heartrateBpm, int cadenceRpm, boolean doubleTap) {
            this.timeMs = timeMs;
            this.heartrateBpm = heartrateBpm;
            this.cadenceRpm = cadenceRpm;
            this.doubleTap = doubleTap;
        }

        @Override
        public long getTimeMs() {
            return timeMs;
        }

        @Override
        public int getHeartrateBpm() {
            return heartrateBpm;
        }

        @Override
        public int getCadenceRpm() {
            return cadenceRpm;
        }

        @Override
        public boolean hasDoubleTap() {
            return doubleTap;
        }
    }

    private final ActivityDownload.ActivitySummary summary;

    private final List<ActivityDownload.ActivitySample> samples;

    private TXCP_Activity(ActivityDownload.ActivitySummary summary, List<ActivityDownload.ActivitySample> samples) {
        this.summary = summary;
        this.samples = samples;
    }

    /**
     * @return the activity, or null when the body is not a whole number of records.
     */
    public static ActivityDownload.Activity decode(ActivityDownload.ActivitySummary summary, byte[] data) {
        // Rejecting a truncated body up front means the loop never runs out of bytes mid-record;
        // an empty body passes and yields an activity with no samples.
        if (data.length % RECORD_SIZE != 0) {
            return null;
        }
        final long startMs = summary.getStartTime().asMs();
        final List<ActivityDownload.ActivitySample> samples = new ArrayList<>();
        final Decoder decoder = new Decoder(data);
        while (decoder.remaining() > 0) {
            // The offset is widened to long before adding: offset 90 at a start of 1,000,000 ms
            // gives 1,090,000 ms.
            long timeMs = startMs + decoder.uint16() * 1000L;
            int heartrateBpm = decoder.uint8();
            int cadenceRpm = decoder.uint8();
            // Only bit 0 is tested; the other flag bits are read to keep the record aligned, then
            // dropped.
            boolean doubleTap = (decoder.uint8() & 0x01) != 0;
            samples.add(new Sample(timeMs, heartrateBpm, cadenceRpm, doubleTap));
        }
        return new TXCP_Activity(summary, samples);
    }

    @Override
    public ActivityDownload.ActivitySummary getActivitySummary() {
        return summary;
    }

    @Override
    public List<ActivityDownload.ActivitySample> getActivitySamples() {
        // Returns the list held by this object itself, so a caller and this activity share one
        // list.
        return samples;
    }

}
