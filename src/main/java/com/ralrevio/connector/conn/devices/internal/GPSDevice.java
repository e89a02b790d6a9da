/*
 * Turns the platform GPS provider into a connector device that publishes filtered position, speed
 * and distance samples to registered listeners. GPSDevice handles connecting, disconnecting and a
 * 2 second retry loop, and the inner GPSHelper receives location and GPS status callbacks from
 * LocationManager. Each fix is logged, checked against the satellite and accuracy limits in
 * GPSConnectionParams, and compared with the previous accepted fix to derive a time delta and
 * distance. The result is published as an immutable GpsData snapshot. All mutable sample state
 * sits in the MustLock object and is read and written only while synchronized on it.
 */
package com.ralrevio.connector.conn.devices.internal;

import android.Manifest;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.ralrevio.common.android.PermissionChecker;
import com.ralrevio.common.avg.Exp;
import com.ralrevio.common.avg.MovAvg;
import com.ralrevio.common.datatypes.Angle;
import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.datatypes.Speed;
import com.ralrevio.common.datatypes.TimeInstant;
import com.ralrevio.common.datatypes.TimePeriod;
import com.ralrevio.common.log.DataLogger;
import com.ralrevio.common.log.Logger;
import com.ralrevio.common.threading.Handler;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CapabilityData;
import com.ralrevio.connector.capabilities.Gps;
import com.ralrevio.connector.conn.characteristics.CharacteristicHelper;
import com.ralrevio.connector.conn.connections.params.GPSConnectionParams;
import com.ralrevio.connector.conn.devices.BaseDevice;
import com.ralrevio.connector.packets.Packet;

import java.text.DecimalFormat;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The internal GPS device.
 */
public class GPSDevice extends BaseDevice implements CharacteristicHelper.Observer {

    private static final Logger logger = new Logger("GPSDevice");

    /**
     * Shared static formatters, used here only from the log output in onLocationChanged and
     * kphStr.
     */
    private static final DecimalFormat FORMAT_ONE_DECIMAL = new DecimalFormat("0.0");
    private static final DecimalFormat FORMAT_SIX_DECIMAL = new DecimalFormat("0.000000");

    /**
     * Column order here must match the argument order of dataLogger.write in onLocationChanged.
     * The logger is unregistered in disconnect.
     */
    private final DataLogger dataLogger = DataLogger.register(
            "GPSDevice",
            "time",
            "lat", "lon",
            "alt", "accuracy", "bearing", "speed",
            "satellites");

    private final LocationManager mLocationManager;

    /**
     * The single helper that receives both LocationManager callbacks and Gps capability calls.
     * init registers it with the base device.
     */
    protected final GPSHelper mGpsHelper;

    /**
     * The connection params are cast back to GPSConnectionParams later by getGPSConnectionParams,
     * so they must be that type.
     */
    public GPSDevice(Context context, GPSConnectionParams connectionParams, BaseDevice.Observer observer) {
        super(context, connectionParams, observer);

        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        mGpsHelper = new GPSHelper(this);
    }

    // BaseDevice ----------------------------------------------------------------------------------

    @Override
    protected Logger L() {
        return logger;
    }

    /**
     * The helper is registered before connect so that registerCapability and setState inside
     * connect act on a known helper.
     */
    @Override
    public void init() {
        logger.i("init");
        registerHelper(mGpsHelper);
        connect();
    }

    /**
     * removeUpdates is only attempted with the fine location permission. The state becomes
     * DISCONNECTED either way, which also stops the retry loop in connect at its next run.
     */
    @Override
    public void disconnect() {

        logger.i("disconnect");

        boolean hasPermission = PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        if (hasPermission) {
            mLocationManager.removeUpdates(mGpsHelper);
        } else {
            logger.e("disconnect missing permission");
        }

        mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.DISCONNECTED);
        DataLogger.unregister(dataLogger);
    }

    /**
     * Forwards capability events from the helper to the device observer, with this device as the
     * source.
     */
    @Override
    public void onNewCapabilityDetected(Capability.CapabilityType type) {
        getDeviceObserver().onNewCapabilityDetected(GPSDevice.this, type);
    }

    /**
     * The state lives in the helper's MustLock. It starts as CONNECTING, so isConnected is false
     * until connect succeeds.
     */
    @Override
    public HardwareConnectorEnums.SensorConnectionState getConnectionState() {
        return mGpsHelper.getConnectionState();
    }

    @Override
    public boolean isConnected() {
        return getConnectionState().isConnected();
    }

    // Implementation ------------------------------------------------------------------------------

    public void connect() {

        {
            // Ends the retry chain. After disconnect sets DISCONNECTED, a pending delayed connect
            // returns here instead of requesting updates again.
            HardwareConnectorEnums.SensorConnectionState connectionState = getConnectionState();

            if (connectionState.isDisconnected() || connectionState.isDisconnecting()) {
                logger.e("connect cannot connect while", connectionState);
                return;
            }
        }

        // Both the provider setting and the runtime permission are checked on every attempt,
        // because either can change while the retry loop is running.
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean permissionGranted = PermissionChecker.has(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        boolean connected = false;

        if (gpsEnabled && permissionGranted) {
            try {
                logger.i("connect gpsEnabled true permissionGranted true");
                // minTime and minDistance come from the connection params and are passed unchanged
                // to requestLocationUpdates.
                GPSConnectionParams connectionParams = getGPSConnectionParams();
                long minTimeMs = connectionParams.getMinTimeMs();
                float minDistanceMeter = connectionParams.getMinDistanceMeters();

                logger.i("connect requestLocationUpdates GPS_PROVIDER minTimeMs=" + minTimeMs, "minDistanceMeter=" + minDistanceMeter);
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        minTimeMs, minDistanceMeter, mGpsHelper);

                // The status listener supplies GpsStatus, which onLocationChanged uses for its
                // fallback satellite count.
                mLocationManager.addGpsStatusListener(mGpsHelper);

                // The capability is registered before the state becomes CONNECTED, so the state
                // change is reported after the capability exists.
                mGpsHelper.registerCapability();
                mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);

                connected = true;
            } catch (Exception e) {
                logger.e("connect Exception", e);
                e.printStackTrace();
            }
        } else {
            logger.e("connect gpsEnabled", gpsEnabled, "permissionGranted", permissionGranted);

        }

        // If the attempt failed, connect is scheduled again after 2000 ms. The loop repeats until
        // an attempt succeeds or the state becomes DISCONNECTED or DISCONNECTING.
        if (!connected) {
            // Recovery:
            // Try again later, assuming currently issue is because one or more of the conditions below is false:
            // - GPS location settings is off - waiting for user to turn it on
            // - UI permission prompt has not been answered - waiting for user to grant/deny permission

            logger.i(">> HANDLER delayed connect");
            Handler.main("GPSHelper").postDelayed(new Runnable() {
                @Override
                public void run() {
                    logger.i("<< HANDLER delayed connect");
                    connect();
                }
            }, 2 * 1000);

            // Repeated failures set CONNECTING again, but setState only notifies the observer when
            // the state changes, so the observer hears about CONNECTING once.
            mGpsHelper.setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        }

    }

    private BaseDevice.Observer getDeviceObserver() {
        return getObserver();
    }

    /**
     * The cast assumes the params given to the constructor were a GPSConnectionParams.
     */
    private GPSConnectionParams getGPSConnectionParams() {
        return (GPSConnectionParams) getConnectionParams();
    }

    // GPSHelper -----------------------------------------------------------------------------------

    private class GPSHelper extends CharacteristicHelper
            implements Gps, GpsStatus.Listener, LocationListener {

        /**
         * A copy-on-write set lets notify loops iterate while listeners are added or removed.
         * Adding the same listener twice has no effect.
         */
        private final Set<Gps.Listener> mGpsListeners = new CopyOnWriteArraySet<>();

        GPSHelper(CharacteristicHelper.Observer observer) {
            super(observer);
        }

        @Override
        public void processPacket(Packet packet) {
            // No external packets to process here
        }

        /**
         * Holds all state shared between the location callbacks and the getters. Every read or
         * write happens inside synchronized (mustLock).
         */
        class MustLock {
            /**
             * Starting as CONNECTING, not DISCONNECTED, is what lets the first connect call pass
             * its guard.
             */
            HardwareConnectorEnums.SensorConnectionState state = HardwareConnectorEnums.SensorConnectionState.CONNECTING;
            /**
             * True only after a fix has been published, and false again after a fix fails the
             * satellite or accuracy limits.
             */
            boolean gpsAccurate = false;
            GpsStatus gpsStatus;
            /**
             * The previous fix, used as the reference for the time delta, distance and bearing. It
             * is replaced after every fix that passes the limits, including rejected jumps.
             */
            Location lastLocation;
            /**
             * The latest published snapshot. It stays null until the second fix that passes the
             * limits.
             */
            Gps.Data gpsData;

            // Speed filter section
            final GPSMotionDetectorSM motionDetector = new GPSMotionDetectorSM();                // Used to track the motion/paused state of the device.
            boolean useGpsSpeed = true;                                   // Which speed source is in use.
            final Exp locationSpeedExpFilter = new Exp(0.75);             // Expo filter. Alpha range is 0-1.
            final MovAvg locationSpeedMAFilter20s = new MovAvg(20_000);   // Moving average with 20s window.
            final MovAvg gpsSpeedMAFilter20s = new MovAvg(20_000);        // Moving average with 20s window.
            /**
             * Grows only by intervals judged to be moving. accumSeconds grows on every published
             * interval, moving or not.
             */
            double accumMeters;
            double accumSeconds;
        }

        final MustLock mustLock = new MustLock();

        // Gps -------------------------------------------------------------------------------------
        @Override
        public void addListener(Gps.Listener listener) {
            mGpsListeners.add(listener);
        }

        @Override
        public Gps.Data getGpsData() {
            synchronized (mustLock) {
                return mustLock.gpsData;
            }
        }

        @Override
        public boolean isGpsAccurate() {
            synchronized (mustLock) {
                return mustLock.gpsAccurate;
            }
        }

        @Override
        public void removeListener(Gps.Listener listener) {
            mGpsListeners.remove(listener);
        }

        // GpsStatus.Listener ----------------------------------------------------------------------
        @Override
        public void onGpsStatusChanged(int event) {

            synchronized (mustLock) {
                // Reuses the previous GpsStatus object when there is one, so the snapshot is
                // refreshed in place.
                mustLock.gpsStatus = mLocationManager.getGpsStatus(mustLock.gpsStatus);
            }
        }

        // LocationListener ------------------------------------------------------------------------
        @Override
        public void onLocationChanged(Location location) {

            // We require continuous GPS fixes to calc speed and distance
            // Remember:
            // A gpsSample is the actual GPS measurement from SAT (includes a timestamp)
            // A location is a GPS sample PLUS processing to fuse additional data
            if (location == null)
                return;


            // The params are read once per fix, outside the lock, and used for both threshold
            // checks below.
            final GPSConnectionParams connectionParams = getGPSConnectionParams();


            synchronized (mustLock) {

                // Speed and Accuracy values are reported for the GPS Sample
                // Lat/Long/Alt/Bearing values are reported for the Location (GPS Sample + processing)

                int numSats = 0;
                // Fallback satellite count: the satellites marked usedInFix in the last GpsStatus.
                // It is 0 if no status has arrived yet.
                if (mustLock.gpsStatus != null)
                {
                    for (GpsSatellite satellite : mustLock.gpsStatus.getSatellites())
                    {
                        if (satellite.usedInFix()) {
                            numSats++;
                        }
                    }
                }

                // Prefer the satellites value from the location extras, falling back to the GpsStatus count.
                if (null != location.getExtras()) {
                    // If the extras have no "satellites" key, getInt returns the GpsStatus count
                    // passed as the default.
                    numSats = location.getExtras().getInt("satellites", numSats);
                }

                double locLat = location.getLatitude();
                double locLon = location.getLongitude();
                double locAlt = location.getAltitude();
                float sampleSpd = location.getSpeed();
                float sampleAccuracy = location.getAccuracy();
                // The accuracy in meters stands in for HDOP in getBestSpeed and the motion
                // detector. So with accuracy above 4 m, getBestSpeed always returns the raw sample
                // speed.
                float sampleHDOP = sampleAccuracy;
                float locBearing = location.getBearing();

                // We always log the data points regardless of thresholds
                dataLogger.write(
                        location.getTime(),
                        locLat, locLon,
                        locAlt, sampleAccuracy, locBearing, sampleSpd,
                        numSats);

                {
                    // A negative minimum turns the check off. For example, with a minimum of 4 and
                    // 3 satellites the fix is dropped before lastLocation is touched, so the next
                    // delta spans the gap.
                    int minNumberOfSatellites = connectionParams.getMinNumberOfSatellites();

                    if (minNumberOfSatellites < 0 || numSats >= minNumberOfSatellites) {
                        // decent number of satellites OR no minimum value set
                    } else {
                        logger.w("onLocationChanged insufficient number of sats act=", numSats,
                                "min=", minNumberOfSatellites);
                        // Listeners get accuracy-lost only on the transition from accurate, not
                        // for every rejected fix.
                        if (mustLock.gpsAccurate) {
                            mustLock.gpsAccurate = false;
                            notifyGpsAccuracyLost();
                        }
                        return;
                    }
                }

                {
                    // A minimum of zero or less turns the check off. For example, with a limit of
                    // 20 m, a fix reporting 25 m accuracy is dropped and lastLocation is kept.
                    float minAccuracyMeters = connectionParams.getMinAccuracyMeters();

                    if (minAccuracyMeters <= 0 || sampleAccuracy <= minAccuracyMeters) {
                        // decent accuracy OR no max accuracy set
                    } else {
                        logger.w("onLocationChanged insufficient accuracy act=", sampleAccuracy,
                                "min=", minAccuracyMeters);
                        if (mustLock.gpsAccurate) {
                            mustLock.gpsAccurate = false;
                            notifyGpsAccuracyLost();
                        }
                        return;
                    }
                }

                // We have a location good enough for reporting

                double locSpeedMetersPerSec, dMeters;
                Speed speed;

                final boolean isMoving;

                // The first fix that passes the limits only seeds lastLocation. Nothing is
                // published until a second fix gives a time delta.
                if (null == mustLock.lastLocation) {
                    // Set the last location.
                    mustLock.lastLocation = location;

                } else {
                    long prevNanos = mustLock.lastLocation.getElapsedRealtimeNanos();
                    long thisSampleNanos = location.getElapsedRealtimeNanos();
                    // Uses elapsed-realtime nanos, not wall time. For example, 3,000,000,000 ns
                    // minus 1,000,000,000 ns gives 2.0 s.
                    double dSeconds = (thisSampleNanos - prevNanos) / 1e9d;

                    if (dSeconds > 0) {

                        float dMetersF = mustLock.lastLocation.distanceTo(location);
                        dMeters = dMetersF;
                        // Speed derived from position change. For example, 30 m over 2.0 s gives
                        // 15 m/s, well under the 55 m/s jump limit.
                        locSpeedMetersPerSec = dMeters / dSeconds;

                        if (locSpeedMetersPerSec < 55) {  // If sampled speed is less than 198 kph, great, else a bad location was delivered (jump).

                            // The elapsed-realtime milliseconds serve as timestamps for the
                            // moving-average filters in getBestSpeed.
                            long gpstime = thisSampleNanos / 1000000;  // In ms.

                            {
                                // Estimate speed and results of movement detection
                                final double estimatedSpeedMetersPerSec = getBestSpeed(sampleSpd, locSpeedMetersPerSec,
                                        sampleHDOP, gpstime);
                                // The estimate may be replaced by Speed.ZERO below if the motion
                                // detector reports no movement.
                                speed = Speed.fromMps(estimatedSpeedMetersPerSec);

                                // The bearing between the two fixes, not the reported location
                                // bearing, is what the motion detector receives.
                                float bearingToDeg = mustLock.lastLocation.bearingTo(location);

                                isMoving = mustLock.motionDetector.add(sampleSpd, bearingToDeg, sampleHDOP);

                                // While the detector reports no movement, distance does not
                                // accumulate and the published speed is zero, but accumSeconds
                                // still grows below.
                                if (isMoving) {
                                    mustLock.accumMeters += dMeters;
                                } else {
                                    speed = Speed.ZERO;
                                }
                            }

                            if (logger.isv()) {
                                final String movingStr = (isMoving) ? "MOVING" : "NOT_MOVING";
                                final String speedSourceStr = (mustLock.useGpsSpeed) ? "GPS_SPD" : "LOC_SPD";

                                logger.v("onLocationChanged",
                                        "lat=" + FORMAT_SIX_DECIMAL.format(locLat),
                                        "lon=" + FORMAT_SIX_DECIMAL.format(locLon),
                                        movingStr,
                                        "gpsSpd=" + kphStr(sampleSpd),
                                        "locSpd=" + kphStr(locSpeedMetersPerSec),
                                        speedSourceStr,
                                        "deltaSec=" + FORMAT_ONE_DECIMAL.format(dSeconds),
                                        "deltaDist=" + FORMAT_ONE_DECIMAL.format(dMeters));
                            }

                            // recordedAt is the current device time when the sample is built.
                            // gpsFixTime is the fix's own UTC time.
                            TimeInstant recordedAt = TimeInstant.now();
                            TimeInstant gpsFixTime = TimeInstant.fromMs(location.getTime());

                            Distance altitude = Distance.fromMeters(locAlt);
                            Distance accuracy = Distance.fromMeters(sampleAccuracy);
                            Angle bearing = Angle.fromDegrees(locBearing);
                            Distance accumulatedDistance = Distance.fromMeters(mustLock.accumMeters);

                            // The period includes stationary intervals. So distance divided by
                            // period gives an average over the whole accepted time, not only
                            // moving time.
                            mustLock.accumSeconds += dSeconds;
                            TimePeriod accumulationPeriod = TimePeriod.fromSeconds(mustLock.accumSeconds);

                            // A new immutable snapshot is built for each published fix, so
                            // listeners and getGpsData never see partial updates.
                            mustLock.gpsData = new GpsData(
                                    recordedAt,
                                    gpsFixTime,
                                    speed,
                                    accumulatedDistance,
                                    accumulationPeriod,
                                    locLat, locLon, altitude, accuracy, bearing,
                                    numSats);
                            // Listeners are called while mustLock is still held, before
                            // gpsAccurate is set. A listener that calls isGpsAccurate on this
                            // thread during the first publication sees false.
                            notifyGpsData(mustLock.gpsData);
                            mustLock.gpsAccurate = true;
                            mustLock.lastLocation = location;

                        } else {
                            // A jump is not published, but the jumped fix still becomes the
                            // reference. The next delta is measured from it.
                            logger.e("onLocationChanged location jump", location,
                                    mustLock.lastLocation);

                            // Set the last location.
                            mustLock.lastLocation = location;
                        }
                    } else if (dSeconds < 0) {
                        // A fix older than the reference replaces it without being published.
                        logger.e("onLocationChanged out-of-order samples", location,
                                mustLock.lastLocation);
                        mustLock.lastLocation = location;


                    } else {
                        // A zero time delta is not published, because dividing by zero seconds
                        // would give no usable speed.
                        logger.e("onLocationChanged duplicate samples", location,
                                mustLock.lastLocation);
                        // Set the last location.
                        mustLock.lastLocation = location;
                    }
                }
            }
        }

        /**
         * Only the GPS provider matters. Turning it off moves the device back to CONNECTING
         * without removing the update request.
         */
        @Override
        public void onProviderDisabled(String s) {
            if (null == s) {
                return;
            }
            if (!s.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            logger.e("onProviderDisabled");
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
        }

        @Override
        public void onProviderEnabled(String s) {
            if (null == s) {
                return;
            }
            if (!s.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            logger.i("onProviderEnabled");
            setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
        }

        /**
         * Statuses other than the three listed leave the state unchanged.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (null == provider) {
                return;
            }
            logger.i("onStatusChanged", provider);
            if (!provider.equals(LocationManager.GPS_PROVIDER)) {
                return;
            }
            switch (status) {
                case LocationProvider.AVAILABLE:
                    logger.i("onStatusChanged AVAILABLE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTED);
                    break;

                case LocationProvider.OUT_OF_SERVICE:
                    logger.i("onStatusChanged OUT_OF_SERVICE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
                    break;

                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    logger.i("onStatusChanged TEMPORARILY_UNAVAILABLE");
                    setState(HardwareConnectorEnums.SensorConnectionState.CONNECTING);
                    break;
            }
        }

        // CharacteristicHelper --------------------------------------------------------------------

        @Override
        protected void clearListeners() {
            mGpsListeners.clear();
        }

        /**
         * Read under the lock because callbacks and connect can change the state.
         */
        HardwareConnectorEnums.SensorConnectionState getConnectionState() {
            synchronized (mustLock) {
                return mustLock.state;
            }
        }

        /**
         * Calculates the best estimate for the person's current speed.
         */
        private double getBestSpeed(double sampleSpeed, double locationSpeed, double HDOP,
                                    long gpstime) {
            // It is called from onLocationChanged with mustLock already held. Java monitors are
            // reentrant, so this nested lock does not block.
            synchronized (mustLock) {
                // Always add the two available speed sources to their respective filters.
                mustLock.locationSpeedExpFilter.add(locationSpeed);
                mustLock.locationSpeedMAFilter20s.add(gpstime, locationSpeed);
                mustLock.gpsSpeedMAFilter20s.add(gpstime, sampleSpeed);

                // For example, a sample speed of 0.05 m/s, or accuracy of 6 m, returns the raw
                // sample speed and clears both 20 s averages. The source choice then restarts
                // after the 15 s warm-up below.
                if (sampleSpeed < 0.1  // Speed close to 0.
                        || HDOP > 4.0) {
                    // Default to GPS speed when GPS is not accurate enough or person is close to stationary.

                    logger.v("getBestSpeed Speed close to zero, use gps speed");
                    // Let's reset our moving average filters.
                    // They are only useful while tracking whether the GPS source is consistently correct,
                    // which they won't be if the person has high HDOP or is standing still.
                    mustLock.locationSpeedMAFilter20s.reset();
                    mustLock.gpsSpeedMAFilter20s.reset();

                    return sampleSpeed;

                } else if (mustLock.gpsSpeedMAFilter20s.timeRangeMs() < 10000 * 1.5) {
                    // We can't determine which source is better so lets use the last source we were using.
                    logger.v("getBestSpeed Short time since last reset, use last speed source");
                    // Until the GPS average spans 15000 ms, no new comparison is made and the
                    // source chosen last time is kept. At start that is the GPS sample, since
                    // useGpsSpeed starts true.
                    return (mustLock.useGpsSpeed) ? sampleSpeed : mustLock.locationSpeedExpFilter.get();
                }

                // Get the longer range MA's.
                final double sampleSpeedMA = mustLock.gpsSpeedMAFilter20s.avg(1.0);
                final double locationSpeedMA = mustLock.locationSpeedMAFilter20s.avg(1.0);

                // Calculate the percentage delta (based on the location speed)
                final double PCT_ERROR_THRESHOLD = 5;
                // The difference is taken relative to the location-derived average. For example, a
                // GPS average of 9 m/s against a location average of 10 m/s gives -10%.
                final double pctDelta = (sampleSpeedMA - locationSpeedMA) / locationSpeedMA * 100.0;

                // Determine which source is better.
                if (pctDelta < -PCT_ERROR_THRESHOLD) {
                    logger.v("getBestSpeed", "speed error:" + pctDelta, "larger then 5%, use speed from locations");
                    mustLock.useGpsSpeed = false;
                } else {
                    logger.v("getBestSpeed", "speed error:" + pctDelta, "below 5%, use speed from gps sample");
                    mustLock.useGpsSpeed = true;  // Note, we could bias against using this source to avoid a bad spike in sampleSpeed from sloshing back and forth.
                }

                // The location source returns the exponential filter value, not the 20 s average
                // used for the comparison.
                return (mustLock.useGpsSpeed) ? sampleSpeed : mustLock.locationSpeedExpFilter.get();
            }
        }


        /**
         * The observer is called outside the lock and only when the state really changed, so
         * repeated CONNECTING calls from the retry loop are silent.
         */
        void setState(HardwareConnectorEnums.SensorConnectionState state) {
            logger.i("setState", state);
            boolean notify;
            synchronized (mustLock) {
                notify = mustLock.state != state;
                mustLock.state = state;
            }
            if (notify) {
                getDeviceObserver().onDeviceConnectionStateChanged(GPSDevice.this, state);
            }
        }

        /**
         * The copy-on-write set gives a stable snapshot for the loop. A listener removed during
         * the loop may still receive this call.
         */
        void notifyGpsData(Gps.Data data) {
            logger.v("notifyGpsData", data);
            for (Gps.Listener l : mGpsListeners) {
                l.onGpsData(data);
            }
        }

        void notifyGpsAccuracyLost() {
            logger.v("notifyGpsAccuracyLost");
            for (Gps.Listener l : mGpsListeners) {
                l.onGpsAccuracyLost();
            }
        }

        /**
         * Registers this helper under the Gps capability type. connect calls it on each successful
         * attempt.
         */
        void registerCapability() {
            registerCapability(Capability.CapabilityType.Gps);
        }
    }

    // GpsData -------------------------------------------------------------------------------------

    private static class GpsData extends CapabilityData implements Gps.Data {

        private final TimeInstant fixTime;
        private final Speed speed;
        private final Distance accumulatedDistance;
        private final TimePeriod accumulationPeriod;
        private final double latitude, longitude;
        private final Distance altitude;
        private final Distance accuracy;
        private final Angle bearing;
        private final int numSats;

        public GpsData(TimeInstant recordedAt,
                       TimeInstant fixTime,
                       Speed speed,
                       Distance accumulatedDistance,
                       TimePeriod accumulationPeriod,
                       double latitude,
                       double longitude,
                       Distance altitude,
                       Distance accuracy,
                       Angle bearing,
                       int numSats) {
            // recordedAt is handed to CapabilityData and is not stored in a field here.
            super(recordedAt);

            this.fixTime = fixTime;
            this.speed = speed;
            this.accumulatedDistance = accumulatedDistance;
            this.accumulationPeriod = accumulationPeriod;
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.altitude = altitude;
            this.bearing = bearing;
            this.numSats = numSats;
        }

        @Override
        public Distance getAccumulatedDistance() {
            return accumulatedDistance;
        }

        @Override
        public TimePeriod getAccumulationPeriod() {
            return accumulationPeriod;
        }

        @Override
        public Distance getAccuracy() {
            return accuracy;
        }

        @Override
        public Distance getAltitude() {
            return altitude;
        }

        @Override
        public Angle getBearing() {
            return bearing;
        }

        @Override
        public TimeInstant getFixTime() {
            return fixTime;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public int getNumSats() {
            return numSats;
        }

        @Override
        public Speed getSpeed() {
            return speed;
        }


        /**
         * Fix time, accumulation period and recordedAt are not included in this text.
         */
        @Override
        public String toString() {
            return "GpsData [spd=" + speed + ", dst=" + accumulatedDistance + ", lat=" + latitude +
                    ", lon=" + longitude + ", alt=" + altitude + ", acc=" + accuracy + ", bear=" +
                    bearing + ", sats=" + numSats + "]";
        }
    }

    // Helpers -------------------------------------------------------------------------------------

    private static String kphStr(double mps) {
        // Converts m/s to km/h for log output only. For example, 15 m/s is 54.0 kph with one
        // decimal place.
        final double kph = Speed.mps_to_kph(mps);
        return FORMAT_ONE_DECIMAL.format(kph) + "kph";
    }

}
