/*
 * Simulates a connected sensor without hardware: init registers the characteristic helpers that
 * the connection's product type needs, and a main-thread poller then builds synthetic packets from
 * time-driven value generators and feeds them into those helpers. Connection state lives in
 * mConnected, which the poller compares with its own polling status to post connected or
 * disconnected notifications through a main-thread handler. On each data tick the battery helper
 * gets a packet, most other packet types only on whole-second ticks, and cadence and speed packets
 * whenever a saw-tooth revolution generator says a revolution is due. The per-type helpers exist
 * only after init, so data ticks rely on init having run.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.content.Context;
import android.util.Pair;

import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.test.valuegenerators.IValueGenerator;
import com.ralrevio.common.test.valuegenerators.RateAccumGenerator;
import com.ralrevio.common.test.valuegenerators.SineWaveGenerator;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.common.threading.RunPoller;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.GearSelection;
import com.ralrevio.connector.conn.characteristics.Batt_Helper;
import com.ralrevio.connector.conn.characteristics.CPMM_Helper;
import com.ralrevio.connector.conn.characteristics.CSCM_Helper;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.characteristics.DWE_Helper;
import com.ralrevio.connector.conn.characteristics.GearSelectionHelper;
import com.ralrevio.connector.conn.characteristics.HRM_Helper;
import com.ralrevio.connector.conn.characteristics.RSCM_Helper;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.batt.BatteryLevelPacket;
import com.ralrevio.connector.packets.batt.BatteryPercentPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmm.CPMMS_Packet;
import com.ralrevio.connector.packets.cpm_csc.cscm.CSCM_Packet;
import com.ralrevio.connector.packets.dwe.DWE_Packet;
import com.ralrevio.connector.packets.hrm.HRM_Packet;
import com.ralrevio.connector.packets.rscm.RSCM_Packet;
import com.ralrevio.connector.packets.shifting.GearSelectionPacket;

public class SIMDevice extends BaseDevice {

    /**
     * Gear counts serve both as reported totals in each GearStatus and, minus 0.01, as the upper
     * bounds of the gear generators, so a truncated index never reaches the count (front stays
     * 0..1, rear 0..9).
     */
    private static final int FRONT_GEAR_COUNT = 2;
    private static final int REAR_GEAR_COUNT = 10;

    /**
     * Adapter that gives every helper read access to this device's capabilities, product type and
     * connection flag, and forwards new-capability events to the device observer with this device
     * as the source.
     */
    private final CharacteristicHelper.Observer mCharacteristicHelperObserver = new CharacteristicHelper.Observer() {
        @Override
        public Capability getCurrentCapability(Capability.CapabilityType capabilityType) {
            return SIMDevice.this.getCurrentCapability(capabilityType);
        }

        @Override
        public ProductType getProductType() {
            return SIMDevice.this.getProductType();
        }

        @Override
        public boolean isConnected() {
            return SIMDevice.this.isConnected();
        }

        @Override
        public void onNewCapabilityDetected(Capability.CapabilityType capabilityType) {
            SIMDevice.this.getObserver().onNewCapabilityDetected(SIMDevice.this, capabilityType);
        }
    };

    private final Logger logger;
    /**
     * Tick body: pollLongCount is true when the poll count is a whole multiple of 1000 ms (3000
     * yes, 3100 no), and that flag gates the once-per-second packet types, while nowMs counts from
     * construction so every generator starts at its time zero.
     */
    private final RunPoller mDataPoller = RunPoller.main(100, "SIMDevice.Data", new Runnable() {
        @Override
        public void run() {
            final long pollCountMs = mDataPoller.getPollCountMs();
            final boolean pollLongCount = (pollCountMs % 1000) == 0;
            final long nowMs = TimePeriod.upTimeElapsedMs(connectUpTimeMs);

            // The first two branches only reconcile mConnected with the poller and produce no data
            // on that tick; disconnect() clears the flag, and the next tick stops polling and
            // posts DISCONNECTED.
            if (mConnected && !mDataPoller.isPolling()) {
                mDataPoller.start();
                notifyDeviceConnected();
            } else if (!mConnected && mDataPoller.isPolling()) {
                mDataPoller.stop();
                notifyDeviceDisonnected();

            } else {
                // Packets carry wall-clock time in timestampMs, while the generators are sampled
                // with nowMs, the uptime since construction.
                final long timestampMs = System.currentTimeMillis();
                final ConnectionParams connectionParams = getConnectionParams();
                final ProductType productType = connectionParams.getProductType();
                simHelperSensorBattery(nowMs);
                switch (productType) {

                    case GENERIC_HEARTRATE:
                        if (pollLongCount) {
                            simHelperHrm(timestampMs, nowMs);
                        }
                        break;

                    case GENERIC_FOOTPOD:
                        if (pollLongCount) {
                            simHelperRscm(pollCountMs, nowMs);
                        }
                        break;

                    // Power goes out once a second, but cadence and speed go out on every tick,
                    // and only when init created a CSCM helper for a name containing
                    // "PWR-SPD-CAD".
                    case GENERIC_BIKE_POWER:
                        if (pollLongCount) {
                            simHelperCpmm(timestampMs, nowMs);
                        }
                        if (mHelperCscm != null) {
                            simHelperCscm(pollCountMs, timestampMs);
                        }
                        break;

                    // Cadence and speed types run on every tick because the saw-tooth generators
                    // return null until the next revolution is due, so the packet rate follows the
                    // simulated rpm.
                    case WAHOO_BLUESC:
                        simHelperCscm(pollCountMs, timestampMs);
                        break;

                    case WAHOO_RPM:
                        simHelperCscm_CrankOnly(pollCountMs, timestampMs);
                        break;

                    case WAHOO_RPM_SPEED:
                        simHelperCscm_WheelOnly(pollCountMs, timestampMs);
                        break;

                    case GENERIC_GEAR_SELECTION:
                    case SHIMANO_DI2:
                        if (pollLongCount) {
                            simHelperGearSelection(nowMs);
                        }
                        break;


                    case WAHOO_RFLKT_PLUS:
                        if (pollLongCount) {
                            simHelperDwe(timestampMs, nowMs);
                        }
                        break;

                    // The cases here match the ones init accepts; any other product type ends in
                    // an AssertionError.
                    default:
                        throw new AssertionError(productType + " not simulated yet");
                }

            }

        }
    });

    /**
     * Uptime at construction; TimePeriod.upTimeElapsedMs subtracts it to give the generators' time
     * base.
     */
    private final long connectUpTimeMs;

    private final Handler mHandler = Handler.main("SIMDevice");

    /**
     * Set true by the constructor and cleared only by disconnect(); the poller reads it on every
     * tick.
     */
    private boolean mConnected;

    /**
     * Each helper stays null until init creates it, and only those for the current product type
     * are ever created; mHelperBattery is the one helper built in the constructor.
     */
    private CPMM_Helper mHelperCpmm = null;
    private CSCM_Helper mHelperCscm = null;
    private DWE_Helper mHelperDwe = null;
    private HRM_Helper mHelperHrm = null;
    private RSCM_Helper mHelperRscm = null;
    private final Batt_Helper mHelperBattery;
    /**
     * Holds the GearSelectionHelper for gear-selection product types.
     */
    private GearSelectionHelper mGearSelectionBattery = null;

    private final IValueGenerator mHeartrateBpmGenerator = new SineWaveGenerator(100, 200, 60000);
    private final IValueGenerator mPowerWattsGenerator = new SineWaveGenerator(100, 230, 60000);
    private final IValueGenerator mPercentGenerator = new SineWaveGenerator(0, 100, 300000);
    private final IValueGenerator mPressureNpM2Generator = new SineWaveGenerator(101025, 101625, 30000);
    private final IValueGenerator mRunCadSpmGenerator = new SineWaveGenerator(40, 100, 120000);
    private final IValueGenerator mStrideMetersGenerator = new SineWaveGenerator(0, 2.3, 60000);
    private final IValueGenerator mTempDegCGenerator = new SineWaveGenerator(20, 35, 600000);
    private final IValueGenerator mRearGearGenerator = new SineWaveGenerator(0, REAR_GEAR_COUNT - .01, 30000);
    private final IValueGenerator mFrontGearGenerator = new SineWaveGenerator(0, FRONT_GEAR_COUNT - .01, 20000);
    /**
     * Battery drops 2 percent per second from 100 and holds at 2, reached at 49 s (100 - 2 * 49 =
     * 2).
     */
    private final IValueGenerator mBatteryPercentGenerator = new LinearGenerator(100, 2, -2);

    /**
     * Straight line from start at deltaPerSecond, clamped at end in the direction of travel; with
     * zero delta the else branch applies, so the value stays at start unless start is above end.
     */
    private static class LinearGenerator implements IValueGenerator {

        final double start;
        final double end;
        final double deltaPerSecond;

        public LinearGenerator(double start, double end, double deltaPerSecond) {
            this.start = start;
            this.end = end;
            this.deltaPerSecond = deltaPerSecond;
        }

        @Override
        public double get(double timeMs) {
            // Time comes in ms, hence the division by 1000: for the battery generator at timeMs
            // 10000 the value is 100 + (-2 * 10000) / 1000 = 80.
            double value = start + ((deltaPerSecond * timeMs) / 1000);
            if (deltaPerSecond < 0) {
                if (value < end) {
                    value = end;
                }
            } else {
                if (value > end)
                    value = end;
            }
            return value;
        }
    }

    // 40 -> 60 in steps of 2
    private final RpmSawTooth1024 mSawToothBlueScCrankRevs = new RpmSawTooth1024(40, 60, 2);
    /**
     * Wheel revolutions cycle between 240 and 360 rpm in steps of 5; WAHOO_BLUESC and
     * WAHOO_RPM_SPEED both use this one instance.
     */
    private final RpmSawTooth1024 mSawToothBlueScWheelRevs = new RpmSawTooth1024(240, 360, 5);

    /**
     * Crank-only cadence cycles between 60 and 70 rpm in steps of 1.
     */
    private final RpmSawTooth1024 mSawToothRpmCrankRevs = new RpmSawTooth1024(60, 70, 1);

    /**
     * A single accumulator yields both running speed and total distance, so the two stay
     * consistent with each other.
     */
    private final RateAccumGenerator mRunSpeedMpsGenerator = new RateAccumGenerator(
            new SineWaveGenerator(0, 12.5, 60000));

    /**
     * Starts the poller at once with mConnected already true; connectUpTimeMs is set before
     * start() so the first tick has its time base.
     */
    public SIMDevice(Context context, ConnectionParams connectionParams, Observer observer) {
        super(context, connectionParams, observer);
        logger = new Logger("SIMDevice-" + connectionParams.getId());
        connectUpTimeMs = TimePeriod.upTimeMs();
        mHelperBattery = new Batt_Helper(mCharacteristicHelperObserver);
        mConnected = true;
        mDataPoller.start();
    }

    private void simHelperCpmm(long timestampMs, long nowMs) {
        // Power is truncated to whole watts, and pedal balance comes from the 0 to 100 percent
        // generator.
        int powerW = (int) mPowerWattsGenerator.get(nowMs);
        CPMMS_Packet packet = new CPMMS_Packet(timestampMs, powerW);
        packet.setPedalPowerBalance(true, (float) mPercentGenerator.get(nowMs));

        logger.v("SIMULATING", packet);
        mHelperCpmm.processPacket(packet);
    }

    /**
     * Crank and wheel generators decide independently; a packet is sent when at least one is due,
     * with the other side's fields left null.
     */
    private void simHelperCscm(long pollCountMs, long timestampMs) {

        Pair<Long, Long> revs = mSawToothBlueScCrankRevs.next(pollCountMs);
        Pair<Long, Long> wheels = mSawToothBlueScWheelRevs.next(pollCountMs);

        if (revs != null || wheels != null) {

            Integer cumulativeCrankRevolutions = null;
            Integer lastCrankEventTime1024ths = null;

            if (revs != null) {
                // The crank count is unboxed to long and then narrowed to int, while the wheel
                // count stays a Long as CSCM_Packet takes it.
                cumulativeCrankRevolutions = (int) (long) revs.first;
                lastCrankEventTime1024ths = (int) (long) revs.second;
            }

            Long cumulativeWheelRevolutions = null;
            Integer lastWheelTime1024ths = null;

            if (wheels != null) {
                cumulativeWheelRevolutions = wheels.first;
                lastWheelTime1024ths = (int) (long) wheels.second;
            }

            CSCM_Packet packet = new CSCM_Packet(timestampMs, cumulativeCrankRevolutions,
                    lastCrankEventTime1024ths, cumulativeWheelRevolutions, lastWheelTime1024ths);
            logger.v("SIMULATING", packet);
            mHelperCscm.processPacket(packet);
        }
    }

    /**
     * Crank-only variant using the 60 to 70 rpm generator; wheel fields are null.
     */
    private void simHelperCscm_CrankOnly(long pollCountMs, long timestampMs) {

        Pair<Long, Long> revs = mSawToothRpmCrankRevs.next(pollCountMs);

        if (revs != null) {
            Integer cumulativeCrankRevolutions = (int) (long) revs.first;
            Integer lastCrankEventTime1024ths = (int) (long) revs.second;
            CSCM_Packet packet = new CSCM_Packet(timestampMs, cumulativeCrankRevolutions,
                    lastCrankEventTime1024ths, null, null);
            logger.v("SIMULATING", packet);
            mHelperCscm.processPacket(packet);
        }
    }

    /**
     * Wheel-only variant; crank fields are null.
     */
    private void simHelperCscm_WheelOnly(long pollCountMs, long timestampMs) {

        Pair<Long, Long> wheels = mSawToothBlueScWheelRevs.next(pollCountMs);

        if (wheels != null) {
            Long cumulativeWheelRevolutions = wheels.first;
            Integer lastWheelTime1024ths = (int) (long) wheels.second;
            CSCM_Packet packet = new CSCM_Packet(timestampMs, null, null,
                    cumulativeWheelRevolutions, lastWheelTime1024ths);
            logger.v("SIMULATING", packet);
            mHelperCscm.processPacket(packet);
        }
    }

    private void simHelperDwe(long timestampMs, long nowMs) {
        double pressureN = mPressureNpM2Generator.get(nowMs);
        double temperatureC = mTempDegCGenerator.get(nowMs);
        DWE_Packet packet = new DWE_Packet(timestampMs, pressureN, temperatureC);
        logger.v("SIMULATING", packet);
        mHelperDwe.processPacket(packet);
    }

    private void simHelperHrm(long timestampMs, long nowMs) {
        double bpm = mHeartrateBpmGenerator.get(nowMs);
        HRM_Packet packet = new HRM_Packet((int) bpm, timestampMs);
        logger.v("SIMULATING", packet);
        mHelperHrm.processPacket(packet);
    }

    private void simHelperGearSelection(long nowMs) {

        // Truncating the generator output gives the gear index, for example 1.7 becomes front
        // index 1.
        final int frontGearIndex = (int) mFrontGearGenerator.get(nowMs);
        final GearSelection.GearStatus front = new GearSelection.GearStatus(GearSelection.GearType.FRONT, frontGearIndex, FRONT_GEAR_COUNT);

        final int rearGearIndex = (int) mRearGearGenerator.get(nowMs);
        final GearSelection.GearStatus rear = new GearSelection.GearStatus(GearSelection.GearType.REAR, rearGearIndex, REAR_GEAR_COUNT);

        final GearSelectionPacket packet = new GearSelectionPacket(front, rear);

        mGearSelectionBattery.processPacket(packet);
    }

    /**
     * Gear-selection products report a BatteryPercentPacket, all others a BatteryLevelPacket; both
     * carry the same truncated percent.
     */
    private void simHelperSensorBattery(long nowMs) {
        final double percent = mBatteryPercentGenerator.get(nowMs);

        final ProductType productType = getProductType();
        if (productType == ProductType.GENERIC_GEAR_SELECTION || productType == ProductType.SHIMANO_DI2) {
            BatteryPercentPacket packet = new BatteryPercentPacket((int) percent);
            logger.v("SIMULATING", packet);
            mHelperBattery.processPacket(packet);

        } else {
            BatteryLevelPacket packet = new BatteryLevelPacket((int) percent);
            logger.v("SIMULATING", packet);
            mHelperBattery.processPacket(packet);
        }

    }

    private void simHelperRscm(long pollCountMs, long nowMs) {
        Integer instantaneousCadence = (int) mRunCadSpmGenerator.get(nowMs);
        // The accumulator is advanced to nowMs first, so the speed and distance read next match
        // this tick.
        mRunSpeedMpsGenerator.next(nowMs);

        Float instantaneousSpeedMps = (float) mRunSpeedMpsGenerator.getRateEps();
        Integer totalDistanceMeters = (int) mRunSpeedMpsGenerator.getTotalEvents();
        Float strideMeters = (float) mStrideMetersGenerator.get(nowMs);
        Boolean strideLengthAvailable = true;

        RSCM_Packet packet = new RSCM_Packet(instantaneousCadence, totalDistanceMeters,
                instantaneousSpeedMps, strideMeters, strideLengthAvailable);

        logger.v("SIMULATING", mHelperRscm);

        mHelperRscm.processPacket(packet);
    }

    /**
     * Triangle wave between min and max: a step that would overshoot reverses direction and moves
     * the other way instead.
     */
    private static class SawToothGenerator {

        final double min;
        final double max;
        final double delta;

        double now;
        boolean up;

        public SawToothGenerator(double min, double max, double delta) {
            this.min = min;
            this.max = max;
            this.delta = delta;
            this.now = min;
            this.up = true;
        }

        public int nextInt() {
            return (int) next();
        }

        /**
         * Trace with min 40, max 60, step 2: the first call gives 42, then 44 up to 60, then 62
         * overshoots so it gives 58 and turns down, and after 40 the value 38 undershoots so it
         * gives 42 and turns up.
         */
        public double next() {
            if (up) {
                double upValue = now + delta;
                if (upValue > max) {
                    upValue = now - delta;
                    up = false;
                }
                now = upValue;
            } else {
                double downValue = now - delta;
                if (downValue < min) {
                    downValue = now + delta;
                    up = true;
                }
                now = downValue;
            }
            return now;
        }
    }

    /**
     * Emits revolution events whose rpm moves up and down between a minimum and a maximum
     */
    private static class RpmSawTooth1024 {

        final SawToothGenerator randomRpm;

        long accumRevs = 0;

        /**
         * -1 marks "not anchored yet": the first call anchors to its own time, so the first
         * revolution is emitted at once.
         */
        long nextRevTimeMs = -1;

        /**
         * Event time of the next revolution in 1/1024 s, kept as a double so rounding errors do
         * not build up.
         */
        double time1024 = 0;

        RpmSawTooth1024(double minRpm, double maxRpm, double rpmIncr) {
            this.randomRpm = new SawToothGenerator(minRpm, maxRpm, rpmIncr);
        }

        Pair<Long, Long> lastResult;

        /**
         * @return cumulative count, timestamp in 1024 ths
         */
        public Pair<Long, Long> next(long timeMs) {

            // At most one revolution is emitted per call, and the next one is scheduled from the
            // previous due time, not the call time; at 360 rpm the period is still about 167 ms.
            if (nextRevTimeMs == -1) {
                nextRevTimeMs = timeMs;
            }

            Pair<Long, Long> result = null;

            if (timeMs >= nextRevTimeMs) {
                final double rpm = randomRpm.next();

                final double rpmMs = rpm / 60000.0;
                final double revPeriodMs = 1f / rpmMs;
                final double time1024 = this.time1024;

                // The pair reports the count and time before this revolution is added, so the
                // first call returns (0, 0).
                result = new Pair<Long, Long>(accumRevs, Math.round(time1024));

                accumRevs += 1;
                // Example at 42 rpm: rpmMs = 0.0007, so the period is about 1428.6 ms and time1024
                // rises by about 1462.9; a later call at 1500 ms then returns (1, 1463).
                nextRevTimeMs += revPeriodMs;

                this.time1024 += (revPeriodMs * 1024.0) / 1000.0;
            }

            lastResult = result;
            return result;
        }
    }

    @Override
    public void init() {
        // Connecting is posted first, then the battery helper is registered for every type before
        // the per-type helpers.
        notifyDeviceConnecting();

        registerHelper(mHelperBattery);

        final ConnectionParams connectionParams = getConnectionParams();
        final ProductType productType = connectionParams.getProductType();

        switch (productType) {
            case GENERIC_HEARTRATE:
                registerHelper(mHelperHrm = new HRM_Helper(mCharacteristicHelperObserver));
                break;

            case GENERIC_FOOTPOD:
                registerHelper(mHelperRscm = new RSCM_Helper(mCharacteristicHelperObserver));
                break;

            case WAHOO_RPM:
                registerHelper(mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver));
                break;

            case WAHOO_RPM_SPEED:
                registerHelper(mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver));
                break;

            case WAHOO_BLUESC:
                registerHelper(mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver));
                break;

            case GENERIC_GEAR_SELECTION:
            case SHIMANO_DI2:
                registerHelper(mGearSelectionBattery = new GearSelectionHelper(mCharacteristicHelperObserver));
                break;

            case GENERIC_BIKE_POWER:
                registerHelper(mHelperCpmm = new CPMM_Helper(mCharacteristicHelperObserver));
                // Only power meters whose name contains "PWR-SPD-CAD" also get a CSCM helper,
                // which then turns on the cadence and speed branch in the poller.
                if (connectionParams.getName().contains("PWR-SPD-CAD")) {
                    registerHelper(mHelperCscm = new CSCM_Helper(mCharacteristicHelperObserver));
                }
                break;


            case WAHOO_RFLKT_PLUS:
                registerHelper(mHelperDwe = new DWE_Helper(getContext(), mCharacteristicHelperObserver));
                break;

            default:
                // Unsupported types throw here, before CONNECTED is posted.
                throw new AssertionError(productType + " not simulated yet");
        }
        notifyDeviceConnected();
    }

    @Override
    public void disconnect() {
        // Only clears the flag and posts DISCONNECTING; the poller's next tick stops polling and
        // posts DISCONNECTED.
        mConnected = false;
        notifyDeviceDisonnecting();
    }

    @Override
    public int getRssi() {
        // Fixed signal strength, since no radio is involved.
        return -55;
    }

    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        // Status follows the poller, not mConnected, so between disconnect() and the next tick
        // this still reports CONNECTED.
        if (mDataPoller.isPolling()) {
            return HardwareConnectorEnums.SensorConnectionState.CONNECTED;
        } else {
            return HardwareConnectorEnums.SensorConnectionState.DISCONNECTED;
        }
    }

    @Override
    public String getName() {
        return getConnectionParams().getName();
    }

    protected boolean isConnected() {
        return mConnected;
    }

    /**
     * Every notification is posted to the main-thread handler, so observers receive it later and
     * in posting order rather than inside the caller.
     */
    private void notifyDeviceConnected() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.CONNECTED);
            }
        });
    }

    private void notifyDeviceConnecting() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.CONNECTING);
            }
        });
    }

    private void notifyDeviceDisonnected() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
            }
        });
    }

    private void notifyDeviceDisonnecting() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                getObserver().onDeviceConnectionStateChanged(SIMDevice.this,
                        HardwareConnectorEnums.SensorConnectionState.DISCONNECTING);
            }
        });
    }

    @Override
    protected Logger L() {
        // Returns the per-device logger tagged with the connection id.
        return logger;
    }
}
