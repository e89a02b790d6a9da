package com.ralrevio.connector.conn.devices.internal;

import com.ralrevio.common.log.Logger;

/**
 * A GPS based motion detector.
 */
public class GPSMotionDetectorSM {

    private static final Logger logger = new Logger("GPSMotionDetectorSM");

    private final MustLock mustLock = new MustLock();

    // 1. STOPPED (no motion has been detected so far)
    // --------------------------------------------------------------------------------
    // + if a location is received that indicates motion switch to STARTING
    // + if a location is received that indicates that no motion remain STOPPED

    // 2. STARTING (no motion has been detected recently but it is known that motion is about to
    // start)
    // ------------------------------------------------------------------------------------------------
    // + switch to STARTED when X consecutive motions are received above this threshold

    // 3. STARTED (motion has been observed recently)
    // --------------------------------------------------------------------------------
    // + if a location is received that indicates motion remain STARTED
    // + if a location is received that indicates that no motion switch to STOPPING

    // 4. STOPPING (no motion has been detected recently and it is detected that motion has stopped)
    // -------------------------------------------------------------------------------------------------
    // + if no motion for maxstopping switch to STOPPED
    // + if a location is received that indicates motion switch to STARTED

    public GPSMotionDetectorSM() {
        setState(new State_1_Stopped());
    }

    /**
     * @param speedMps bike speed in meters per second
     * @param bearing in degrees
     * @param accuracy in meters
     * @return Return true if it is known that the bike is in motion
     */
    public boolean add(double speedMps, double bearing, double accuracy) {
        // All state reads and transitions happen under this lock, so a state's add() and the
        // isMoving() that follows see the same sequence of samples.
        synchronized (mustLock) {
            // Bearings are normalized first so deltaBearing compares values in one range, for
            // example -10 becomes 350.
            bearing = fixBearing(bearing);
            mustLock.state.add(speedMps, bearing, accuracy);
            return mustLock.state.isMoving();
        }
    }

    /**
     * Every transition replaces the state object, which restarts its startTimeSec, so time spent
     * in a state is counted from entry.
     */
    private boolean setState(State state) {
        synchronized (mustLock) {
            logger.i("setState", mustLock.state, "to", state);
            mustLock.state = state;
            logger.setPrefix(state.toString());
            return true;
        }
    }

    private static boolean isAboveMotionThreashold(double speedMps) {
        // 2kph in meters per second -> 0.55 meters per second
        return speedMps > 0.56;
    }

    /**
     * With accuracy of 4 m or worse the start threshold rises from 0.56 m/s to 2 m/s, so a noisy
     * fix is less likely to register as motion.
     */
    private static boolean isAboveMotionThreashold(double speedMps, double accuracyM) {
        // Accuracy is not good enough to accurately detect motion-start
        // possibly 7kph or so
        if (accuracyM < 4) {
            return isAboveMotionThreashold(speedMps);
        } else {
            // remove risk of false-start
            return speedMps > 2;
        }
    }

    /**
     * Each loop shifts by a full turn until the value is in range, for example 725 becomes 5 and
     * -30 becomes 330. Exactly 360 is kept as 360, not turned into 0.
     */
    private static double fixBearing(double bearingDeg) {
        while (bearingDeg > 360)
            bearingDeg -= 360;
        while (bearingDeg < 0)
            bearingDeg += 360;
        return bearingDeg;
    }

    /**
     * The smaller of the two wrapped differences is the angle between the bearings, 0 to 180. For
     * example, 10 and 350 give 20 and 340, so the result is 20.
     */
    private static double deltaBearing(double bearingDeg1, double bearingDeg2) {

        final double delta1 = fixBearing(bearingDeg1 - bearingDeg2);
        final double delta2 = fixBearing(bearingDeg2 - bearingDeg1);
        final double bearingDelta = Math.min(delta1, delta2);

        return bearingDelta;
    }

    private abstract class State {

        final long startTimeSec;

        public State() {
            // The monotonic clock is used so that changes to the wall clock cannot shorten or
            // lengthen the stop window. The value is truncated to whole seconds.
            startTimeSec = System.nanoTime() / 1000000000L;
        }

        long getStateTimeSec() {
            final long nowTimeSec = System.nanoTime() / 1000000000L;
            return nowTimeSec - startTimeSec;
        }

        abstract void add(double speedMps, double bearingDeg, double accuracyM);

        abstract boolean isMoving();

        @Override
        public abstract String toString();

    }

    /**
     * This is also the initial state. Only a sample above the accuracy-aware threshold leaves it.
     */
    private class State_1_Stopped extends State {

        @Override
        void add(double speedMps, double bearingDeg, double accuracyM) {
            if (isAboveMotionThreashold(speedMps, accuracyM)) {
                logger.v("add moving", speedMps);
                setState(new State_2_Starting(bearingDeg));
            } else {
                logger.v("add not moving", speedMps);
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPED";
        }
    }

    private class State_2_Starting extends State {

        public State_2_Starting(double bearingDeg) {
            this.focusBearingDeg = bearingDeg;
        }

        int validCount = 0;
        final double focusBearingDeg;

        @Override
        void add(double speedMps, double bearingDeg, double accuracyM) {
            if (isAboveMotionThreashold(speedMps, accuracyM)) {
                final double bearingDelta = deltaBearing(bearingDeg, focusBearingDeg);
                // A turn of more than 90 degrees from the first bearing restarts STARTING, with
                // the count at zero and the new bearing as its reference.
                if (bearingDelta > 90) {
                    logger.v("add bearing NOK", focusBearingDeg, bearingDeg, bearingDelta, validCount);
                    setState(new State_2_Starting(bearingDeg));
                } else {
                    validCount++;
                    // Five samples within 90 degrees of the reference are needed, after the sample
                    // that entered STARTING. A single slow sample drops back to STOPPED.
                    if (validCount >= 5) {
                        logger.v("add bearing OK", focusBearingDeg, bearingDeg, bearingDelta, validCount,
                                "DONE");
                        setState(new State_3_Started());
                    } else {
                        logger.v("add bearing OK", focusBearingDeg, bearingDeg, bearingDelta, validCount);
                    }
                }
            } else {
                logger.v("add no motion", speedMps);
                setState(new State_1_Stopped());
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STARTING";
        }
    }

    private class State_3_Started extends State {

        @Override
        void add(double speedMps, double bearingDeg, double accuracyM) {

            // do not take accuracy into account as a late stop is worse than an early stop

            if (isAboveMotionThreashold(speedMps)) {
                logger.v("add moving", speedMps);
            } else {
                logger.v("add not moving", speedMps);
                setState(new State_4_Stopping());
            }
        }

        @Override
        boolean isMoving() {
            return true;
        }

        @Override
        public String toString() {
            return "STARTED";
        }
    }

    private class State_4_Stopping extends State {

        @Override
        void add(double speedMps, double bearingDeg, double accuracyM) {

            // Here resuming uses the accuracy-aware threshold, while STARTED uses only the plain
            // speed threshold to enter STOPPING.
            if (isAboveMotionThreashold(speedMps, accuracyM)) {
                logger.v("add moving", speedMps);
                setState(new State_3_Started());
            } else {

                // STOPPING ends only when a sample arrives after the window has elapsed. With no
                // samples it stays STOPPING, and isMoving() stays false throughout.
                final long stopWindowSec = 2 * 60L; // 2 minutes

                final long stopWindowRemainingSec = stopWindowSec - getStateTimeSec();

                if (stopWindowRemainingSec <= 0) {
                    logger.v("add not moving timout");
                    setState(new State_1_Stopped());
                } else {
                    logger.v("add not moving");
                }
            }
        }

        @Override
        boolean isMoving() {
            return false;
        }

        @Override
        public String toString() {
            return "STOPPING";
        }
    }

    /**
     * This object holds the current state and is the lock every transition takes. The constructor
     * replaces this initial STOPPED state through setState().
     */
    private class MustLock {
        State state = new State_1_Stopped();
    }
}
