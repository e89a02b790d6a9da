/*
 * Tracks two control-point features of a cycling power meter: manual zero calibration and crank
 * length. On connect it registers both capabilities and reads the feature characteristic, and the
 * feature packet that comes back decides whether setting crank length is allowed. Commands are
 * written through executeWriteCommand, and the device's replies arrive later in processPacket.
 * processPacket updates the state held in ML and posts listener callbacks through
 * mCallbackHandler. Crank length follows a pending/confirm cycle: a successful set write stores
 * the value as pending, a successful set reply confirms it, and a successful get reply confirms
 * the value read.
 */
package com.ralrevio.connector.conn.characteristics;

import com.ralrevio.common.datatypes.Distance;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.CrankLength;
import com.ralrevio.connector.capabilities.ManualZeroCalibration;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmf.CPMCPF_Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_GetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_SetCrankLengthPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmsps.CPMCPSR_StartSensorOffsetPacket;
import com.ralrevio.connector.util.PendingValue;

import java.util.concurrent.CopyOnWriteArraySet;

public class CPMCPS_Helper extends ControlPointHelper implements ManualZeroCalibration, CrankLength {

    /**
     * Groups the state shared between the command methods and processPacket; the code guards it by
     * synchronizing on the ML instance.
     */
    private static class MustLock {

        /**
         * Boxed so that null can mean the feature packet has not arrived yet, which is kept apart
         * from false.
         */
        Boolean isSetCrankLengthSupported;

        /**
         * Holds the value written by sendSetCrankLength as pending until the device's reply
         * confirms it; get replies confirm their value directly.
         */
        final PendingValue<Distance> crankLength = new PendingValue<>();

        /**
         * Set only from a successful start-offset reply, so a failed attempt leaves the previous
         * result in place.
         */
        ManualZeroCalibrationResult manualZeroCalibrationResult;

    }

    private static final Logger L = new Logger("CPMCPS_Helper");

    //****************************************************************
    // Fields

    private final MustLock ML = new MustLock();

    /**
     * A copy-on-write set lets the posted notify runnables iterate while listeners are added or
     * removed, and it ignores duplicate registrations.
     */
    private final CopyOnWriteArraySet<ManualZeroCalibration.Listener> mManualZeroCalibrationListeners = new CopyOnWriteArraySet<ManualZeroCalibration.Listener>();

    private final CopyOnWriteArraySet<CrankLength.Listener> mCrankLengthListeners = new CopyOnWriteArraySet<CrankLength.Listener>();

    //****************************************************************
    // Ctor

    public CPMCPS_Helper(ControlPointHelper.Observer observer, BTLECharacteristic.Type type) {
        super(observer, type);
    }

    //****************************************************************
    // ManualZeroCalibration

    @Override
    public void addListener(ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.add(listener);
    }

    @Override
    public void removeListener(ManualZeroCalibration.Listener listener) {
        mManualZeroCalibrationListeners.remove(listener);
    }

    @Override
    public ManualZeroCalibrationResult getManualZeroCalibrationResult() {
        // Returns the last successful calibration, which may be older than the most recent
        // attempt.
        synchronized (ML) {
            return ML.manualZeroCalibrationResult;
        }
    }

    @Override
    public boolean sendStartManualZeroCalibration() {
        L.d("sendStartManualZeroConfiguration");
        synchronized (ML) {
            // The returned flag reports only whether the write command succeeded; the device's
            // verdict arrives afterwards as a packet in processPacket.
            return executeWriteCommand(CPMCPSR_StartSensorOffsetPacket.encodeRequest(), Packet.Type.CPMCPSR_StartSensorOffsetPacket).success();
        }
    }

    //****************************************************************
    // CrankLength

    @Override
    public void addListener(CrankLength.Listener listener) {
        mCrankLengthListeners.add(listener);
    }

    @Override
    public void removeListener(CrankLength.Listener listener) {
        mCrankLengthListeners.remove(listener);
    }

    @Override
    public Distance getCrankLength() {
        synchronized (ML) {
            // Only the confirmed value is returned, so a set still waiting for its reply is not
            // visible here.
            return ML.crankLength.getConfirmed();
        }
    }

    @Override
    public Boolean isSetCrankLengthSupported() {
        synchronized (ML) {
            // Stays null until the feature read completes after connect.
            return ML.isSetCrankLengthSupported;
        }
    }

    @Override
    public boolean sendGetCrankLength() {
        L.d("sendGetCrankLength");
        // The reply is handled in processPacket, which confirms the length read from the device.
        return executeWriteCommand(CPMCPSR_GetCrankLengthPacket.encodeRequest(), Packet.Type.CPMCPSR_GetCrankLengthPacket).success();
    }

    @Override
    public boolean sendSetCrankLength(Distance crankLength) {
        L.d("sendSetCrankLength", crankLength);

        // Both null (feature not read yet) and false refuse the request without writing anything.
        if (ML.isSetCrankLengthSupported == null || !ML.isSetCrankLengthSupported) {
            L.w("sendSetCrankLength not allowed");
            return false;
        }

        // The length goes on the wire in millimetres, matching how processPacket decodes get
        // replies.
        boolean success = executeWriteCommand(CPMCPSR_SetCrankLengthPacket.encodeRequest(crankLength.asMillimeters()),
                Packet.Type.CPMCPSR_SetCrankLengthPacket).success();

        // The value becomes pending only after the write succeeds, so a failed write leaves the
        // stored crank length untouched.
        if (success) {
            synchronized (ML) {
                ML.crankLength.pending(crankLength);
            }
            return true;
        } else {
            return false;
        }
    }

    //****************************************************************
    // Common CPM/CSC/CPS

    @Override
    protected void onDeviceConnected() {
        super.onDeviceConnected();

        // Both capabilities are registered before the feature read, so they are announced even if
        // the feature packet never arrives.
        registerCapability(Capability.CapabilityType.ManualZeroCalibration);
        registerCapability(Capability.CapabilityType.CrankLength);

        // The result comes back as a CPMCPF_Packet in processPacket, which sets the crank-length
        // support flag.
        executeReadCommand(BTLECharacteristic.Type.CYC_POWER_METER_FEATURE);
    }

    @Override
    protected void clearListeners() {
        mManualZeroCalibrationListeners.clear();
        mCrankLengthListeners.clear();
    }

    @Override
    public void processPacket(Packet packet) {
        synchronized (ML) {
            // Packet types without a case here are ignored.
            switch (packet.getType()) {
                case CPMCPF_Packet: {
                    final CPMCPF_Packet packetCPF = (CPMCPF_Packet) packet;
                    synchronized (ML) {

                        // Listeners are told about support on every feature packet, whether it is
                        // true or false.
                        ML.isSetCrankLengthSupported = packetCPF.isSetCrankLengthSupported();
                        notifySetCrankLengthSupport(ML.isSetCrankLengthSupported);
                    }
                    break;
                }

                case CPMCPSR_StartSensorOffsetPacket:
                    final CPMCPSR_StartSensorOffsetPacket packetStartOffSet = (CPMCPSR_StartSensorOffsetPacket) packet;
                    if (packetStartOffSet.success()) {
                        ML.manualZeroCalibrationResult = packetStartOffSet;
                        notifyManualZeroCalibrationResult(true, packetStartOffSet);
                    } else {
                        notifyManualZeroCalibrationResult(false, null);
                    }
                    break;

                case CPMCPSR_SetCrankLengthPacket:
                    final CPMCPSR_SetCrankLengthPacket packetSetCrankLength = (CPMCPSR_SetCrankLengthPacket) packet;
                    if (packetSetCrankLength.success()) {
                        // confirm() with no argument promotes the pending value stored by
                        // sendSetCrankLength, and listeners then receive that confirmed value.
                        ML.crankLength.confirm();
                        notifySetCrankLengthResult(true, ML.crankLength.getConfirmed());
                    } else {
                        notifySetCrankLengthResult(false, null);
                    }
                    break;

                case CPMCPSR_GetCrankLengthPacket:
                    final CPMCPSR_GetCrankLengthPacket packetGetCrankLength = (CPMCPSR_GetCrankLengthPacket) packet;
                    if (packetGetCrankLength.success()) {
                        // The device reports the length in millimetres; for example 172.5 mm would
                        // be turned into a Distance here.
                        Distance crankLength = Distance.fromMillimeters(packetGetCrankLength.getCrankLengthMm());
                        ML.crankLength.confirm(crankLength);
                        notifyGetCrankLengthResult(true, crankLength);
                    } else {
                        notifyGetCrankLengthResult(false, null);
                    }
                    break;
            }
        }
    }

    private void notifyManualZeroCalibrationResult(final boolean success, final ManualZeroCalibrationResult manualZeroCalibrationResult) {
        L.i("notifyManualZeroCalibrationResult", success, manualZeroCalibrationResult);
        // Without listeners nothing is posted; the log line above still records the result.
        if (mManualZeroCalibrationListeners.isEmpty())
            return;

        // Callbacks run on mCallbackHandler's thread rather than the thread that called
        // processPacket, using the final values captured here.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ManualZeroCalibration.Listener listener : mManualZeroCalibrationListeners) {
                    listener.onManualZeroCalibrationResult(success, manualZeroCalibrationResult);
                }
            }
        });
    }

    private void notifyGetCrankLengthResult(final boolean success, final Distance crankLength) {
        L.i("notifyGetCrankLengthResult", success, crankLength);
        if (mCrankLengthListeners.isEmpty())
            return;

        // Each listener receives the same success flag and length; on failure the length is null.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onGetCrankLengthResponse(success, crankLength);
                }
            }
        });
    }

    /**
     * Receives the support flag straight from processPacket, so it always reflects the latest
     * feature packet.
     */
    private void notifySetCrankLengthSupport(final boolean setCrankLengthSupported) {
        L.v("notifySetCrankLengthSupport", setCrankLengthSupported);
        if (mCrankLengthListeners.isEmpty())
            return;

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthSupported(setCrankLengthSupported);
                }
            }
        });
    }

    private void notifySetCrankLengthResult(final boolean success, final Distance crankLenth) {
        L.i("notifySetCrankLengthResult", success, crankLenth);
        if (mCrankLengthListeners.isEmpty())
            return;

        // On failure crankLenth is null, because processPacket passes null when the set reply
        // reports an error.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CrankLength.Listener listener : mCrankLengthListeners) {
                    listener.onSetCrankLengthResponse(success, crankLenth);
                }
            }
        });
    }
}
