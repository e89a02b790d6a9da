/*
 * Drives a trainer's control-point characteristic. Each send method encodes a request packet,
 * writes it through executeWriteCommand and, for setters, records the requested value as pending.
 * processPacket then receives the decoded reply, stores read results or confirms pending values,
 * and passes the outcome to notify methods that post a Runnable calling the listeners of the
 * matching capability. All device state sits in one MustLock object and is read or changed only
 * while holding its monitor, so getters return the last successful read or the last confirmed
 * setting. Missing values are reported as Integer.MIN_VALUE, Float.MIN_VALUE or null.
 */
package com.ralrevio.connector.conn.characteristics;

import android.content.Context;

import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.capabilities.BikeTrainer;
import com.ralrevio.connector.capabilities.Capability;
import com.ralrevio.connector.capabilities.Kickr;
import com.ralrevio.connector.capabilities.SpinDown;
import com.ralrevio.connector.conn.connections.params.ProductType;
import com.ralrevio.connector.conn.devices.btle.BTLECharacteristic;
import com.ralrevio.connector.packets.Packet;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_AssignDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_EnableAntRadioPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_FactoryCalibratePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_InitSpindownPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadAcceleromoterPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadCalibrationPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceCapabilitiesPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadDeviceInfoPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadModePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_ReadTemperaturePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetGradePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeErgPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeResPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeSimPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetModeStdPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetRollingResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetTempSlopePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWheelCircumferencePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindResistancePacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_SetWindSpeedPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPWR_TestOpPacket;
import com.ralrevio.connector.packets.cpm_csc.cpmcpw.CPMCPW_SpindownResultPacket;
import com.ralrevio.connector.packets.device.SerialNumberPacket;
import com.ralrevio.connector.util.PendingValue;
import com.ralrevio.connector.util.log.GoogleAnalytics;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A generic helper for the Wahoo CPMCPW Characteristic.
 */
public class CPMCPW_Helper extends ControlPointHelper implements BikeTrainer, SpinDown, Kickr {
	
	/**
	 * Every send and notify method logs its own name and arguments through this logger before
	 * doing anything else.
	 */
	private static final Logger L = new Logger("CPMCPW_Helper");
	
	/**
	 * Passed to every request that takes a passcode: assign device info, factory calibrate, read
	 * calibration, read capabilities, read device info, set slope and set temperature slope.
	 * Changing it changes all seven requests at once.
	 */
	private static final int WCPMCP_CALIBRATION_PASSCODE = 0x0000fcec;
	
	/**
	 * Receives the results of the accelerometer, calibration, capabilities, device info and
	 * temperature reads and of the optical test. The copy-on-write set lets each posted loop
	 * iterate a snapshot, so a listener can add or remove itself during a callback without
	 * disturbing the loop.
	 */
	private final CopyOnWriteArraySet<BikeTrainer.Listener> mBikeTrainerListeners = new CopyOnWriteArraySet<BikeTrainer.Listener>();
	
	/**
	 * Told when a spindown starts, fails or completes; all three events come from processPacket.
	 */
	private final CopyOnWriteArraySet<SpinDown.Listener> mSpinDownListeners = new CopyOnWriteArraySet<SpinDown.Listener>();
	
	/**
	 * Receives mode-change, mode-read, sim-mode setter and wheel circumference responses.
	 */
	private final CopyOnWriteArraySet<Kickr.Listener> mKickrListeners = new CopyOnWriteArraySet<Kickr.Listener>();
	
	/**
	 * Groups all device state the helper keeps. Code synchronizes on the single ML instance before
	 * touching any field. This lets a send method that marks a value pending, and processPacket
	 * that confirms it, never interleave.
	 */
	private static class MustLock {
		
		// BikeTrainer
		
		CPMCPWR_ReadAcceleromoterPacket readAccelerometerPacket;
		/**
		 * These read-result fields hold the last packet whose success() was true. Each stays null
		 * until its first successful read. A later failed read leaves the older packet in place.
		 */
		CPMCPWR_ReadCalibrationPacket readCalibrationPacket;
		CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket;
		CPMCPWR_ReadTemperaturePacket readTemperaturePacket;
		CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket;
		
		// Kickr
		
		Kickr.BikeTrainerMode bikeTrainerMode;
		/**
		 * A send method hands each value to pending() after a write, and processPacket calls
		 * confirm() when the reply arrives. Getters report a value only once isConfirmed() is
		 * true. The bikeTrainerMode field just above changes only on a successful mode response,
		 * never when a request is sent.
		 */
		final PendingValue<Integer> ergModePower = new PendingValue<Integer>();
		final PendingValue<Float> simModeGrade = new PendingValue<Float>();
		final PendingValue<Float> resModeResistance = new PendingValue<Float>();
		final PendingValue<Float> simModeRollRes = new PendingValue<Float>();
		final PendingValue<Float> simModeWeight = new PendingValue<Float>();
		final PendingValue<Float> simModeWindRes = new PendingValue<Float>();
		final PendingValue<Float> simModeWindSpeed = new PendingValue<Float>();
		final PendingValue<Float> tempSlope = new PendingValue<Float>();
		final PendingValue<Float> slope = new PendingValue<Float>();
		final PendingValue<Integer> stdModeLevel = new PendingValue<Integer>();
		
		// SpinDown
		
		CPMCPWR_FactoryCalibratePacket factoryCalibratePacket;
		/**
		 * Set true by a successful init-spindown reply, set false by a failed one, and cleared
		 * when a spindown result packet arrives.
		 */
		boolean isSpindownRunning;
		/**
		 * Most recent spindown result. It is kept even when the result packet reports a failed
		 * spindown.
		 */
		SpinDownResultImplem spindownResult;
		final PendingValue<Float> wheelCircumference = new PendingValue<Float>();
		
		SerialNumberPacket serialNumberPacket;
		
	}
	
	/**
	 * One lock and state holder for the whole helper. It is final so every thread synchronizes on
	 * the same monitor.
	 */
	private final MustLock ML = new MustLock();
	
	private final Context mContext;
	
	/**
	 * The base constructor binds this helper to the CYC_POWER_METER_WAHOO_CONTROL_POINT
	 * characteristic type. The context is kept only for the analytics call in
	 * notifySpindownComplete.
	 */
	public CPMCPW_Helper(Observer observer, Context context) {
		super(observer, BTLECharacteristic.Type.CYC_POWER_METER_WAHOO_CONTROL_POINT);
		
		mContext = context;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// Listeners
	// //////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void addListener(BikeTrainer.Listener listener) {
		// Taking ML orders this add against processPacket. processPacket holds the same lock while
		// its notify calls check whether any listener is registered.
		synchronized (ML) {
			mBikeTrainerListeners.add(listener);
		}
	}
	
	@Override
	public void addListener(Kickr.Listener listener) {
		mKickrListeners.add(listener);
	}
	
	@Override
	public void addListener(SpinDown.Listener listener) {
		mSpinDownListeners.add(listener);
	}
	
	/**
	 * Empties all three sets. Runnables posted earlier but not yet run then find no listeners,
	 * because their loops read the sets only when they run.
	 */
	@Override
	protected void clearListeners() {
		mBikeTrainerListeners.clear();
		mSpinDownListeners.clear();
		mKickrListeners.clear();
	}
	
	@Override
	public void removeListener(BikeTrainer.Listener listener) {
		synchronized (ML) {
			mBikeTrainerListeners.remove(listener);
		}
	}
	
	@Override
	public void removeListener(Kickr.Listener listener) {
		mKickrListeners.remove(listener);
	}
	
	@Override
	public void removeListener(SpinDown.Listener listener) {
		mSpinDownListeners.remove(listener);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// Commands
	// //////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public BikeTrainer.AccelerometerInfo getAccelerometerInfo() {
		// Returns the stored response packet itself, seen through the AccelerometerInfo interface.
		// It is null until the first successful accelerometer read.
		synchronized (ML) {
			return ML.readAccelerometerPacket;
		}
	}
	
	@Override
	public BikeTrainer.CalibrationInfo getCalibrationInfo() {
		// Same pattern as the accelerometer getter: the last successful calibration packet, or
		// null.
		synchronized (ML) {
			return ML.readCalibrationPacket;
		}
	}
	
	@Override
	public int getDeviceCapabilities() {
		// Integer.MIN_VALUE means no successful capabilities read yet, because the packet is
		// stored only on success.
		synchronized (ML) {
			if (ML.readDeviceCapabilitiesPacket != null) {
				return ML.readDeviceCapabilitiesPacket.getDeviceCapabilities();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	@Override
	public BikeTrainer.DeviceInfo getDeviceInfo() {
		synchronized (ML) {
			// The last successful device info packet, or null before one arrives.
			return ML.readDeviceInfoPacket;
		}
	}
	
	@Override
	public int getFactoryCalibrateStrainTicks() {
		// Strain ticks from the last successful factory calibrate step, or Integer.MIN_VALUE
		// before any success.
		synchronized (ML) {
			if (ML.factoryCalibratePacket != null) {
				return ML.factoryCalibratePacket.getStrainTicks();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	@Override
	public int getTemperature() {
		// The last successful temperature reading, or Integer.MIN_VALUE when none has been stored.
		synchronized (ML) {
			if (ML.readTemperaturePacket != null) {
				return ML.readTemperaturePacket.getTemperature();
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}
	
	@Override
	public void processPacket(Packet packet) {
		// The whole switch runs under ML, so stored packets, the mode and PendingValue
		// confirmations change atomically with respect to the getters and the send methods. A send
		// method writes while holding ML, so its reply cannot be handled here until pending() has
		// run. Packet types not listed fall to default and are ignored.
		synchronized (ML) {
			
			switch (packet.getType()) {
				
			// Assign device info, enable radio and factory calibrate replies only reach the log.
			// Their notify methods call no listener.
			case CPMCPWR_AssignDeviceInfoPacket: {
				CPMCPWR_AssignDeviceInfoPacket assignDeviceInfoPacket = (CPMCPWR_AssignDeviceInfoPacket) packet;
				notifyAssignDeviceInfoResponse(assignDeviceInfoPacket.success());
				break;
			}
				
			case CPMCPWR_EnableAntRadioPacket: {
				CPMCPWR_EnableAntRadioPacket enableAntRadioPacket = (CPMCPWR_EnableAntRadioPacket) packet;
				notifyEnableAntRadioResponse(enableAntRadioPacket.success());
				break;
			}
				
			case CPMCPWR_FactoryCalibratePacket: {
				CPMCPWR_FactoryCalibratePacket factoryCalibratePacket = (CPMCPWR_FactoryCalibratePacket) packet;
				// On failure the earlier calibrate packet is kept. getFactoryCalibrateStrainTicks
				// therefore still reports the last good step, while the notify call carries
				// Integer.MIN_VALUE.
				if (factoryCalibratePacket.success()) {
					ML.factoryCalibratePacket = factoryCalibratePacket;
					notifyFactoryCalibrateResponse(true, factoryCalibratePacket.getStrainTicks());
				} else {
					notifyFactoryCalibrateResponse(false, Integer.MIN_VALUE);
				}
				break;
			}
				
			case CPMCPWR_ReadAccelerometerPacket: {
				CPMCPWR_ReadAcceleromoterPacket readAcceleromoterPacket = (CPMCPWR_ReadAcceleromoterPacket) packet;
				// Read replies follow one pattern: store the packet and pass it on when success()
				// is true, or pass false with null or Integer.MIN_VALUE and keep the old packet.
				if (readAcceleromoterPacket.success()) {
					ML.readAccelerometerPacket = readAcceleromoterPacket;
					notifyReadAccelerometerResponse(true, readAcceleromoterPacket);
				} else {
					notifyReadAccelerometerResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_ReadCalibrationPacket: {
				CPMCPWR_ReadCalibrationPacket readCalibrationPacket = (CPMCPWR_ReadCalibrationPacket) packet;
				if (readCalibrationPacket.success()) {
					ML.readCalibrationPacket = readCalibrationPacket;
					notifyReadCalibrationResponse(true, readCalibrationPacket);
				} else {
					notifyReadCalibrationResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_ReadDeviceCapabilitiesPacket: {
				CPMCPWR_ReadDeviceCapabilitiesPacket readDeviceCapabilitiesPacket = (CPMCPWR_ReadDeviceCapabilitiesPacket) packet;
				if (readDeviceCapabilitiesPacket.success()) {
					ML.readDeviceCapabilitiesPacket = readDeviceCapabilitiesPacket;
					notifyReadDeviceCapabilitiesResponse(true, readDeviceCapabilitiesPacket.getDeviceCapabilities());
				} else {
					notifyReadDeviceCapabilitiesResponse(false, Integer.MIN_VALUE);
				}
				break;
			}
				
			case CPMCPWR_ReadDeviceInfoPacket: {
				CPMCPWR_ReadDeviceInfoPacket readDeviceInfoPacket = (CPMCPWR_ReadDeviceInfoPacket) packet;
				if (readDeviceInfoPacket.success()) {
					ML.readDeviceInfoPacket = readDeviceInfoPacket;
					notifyReadDeviceInfoResponse(true, readDeviceInfoPacket);
				} else {
					notifyReadDeviceInfoResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_ReadModePacket: {
				CPMCPWR_ReadModePacket readModePacket = (CPMCPWR_ReadModePacket) packet;
				if (readModePacket.success()) {
					// A successful mode read replaces bikeTrainerMode directly. This also changes
					// which of the mode-gated getters further down return values.
					ML.bikeTrainerMode = readModePacket.getBikeTrainerMode();
					notifyReadModeResponse(true, ML.bikeTrainerMode);
				} else {
					notifyReadModeResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_ReadTemperaturePacket: {
				CPMCPWR_ReadTemperaturePacket readTemperaturePacket = (CPMCPWR_ReadTemperaturePacket) packet;
				if (readTemperaturePacket.success()) {
					ML.readTemperaturePacket = readTemperaturePacket;
					notifyReadTemperatureResponse(true, readTemperaturePacket.getTemperature());
				} else {
					notifyReadTemperatureResponse(false, Integer.MIN_VALUE);
				}
				break;
			}
				
			// This CPMCPW_ grade reply is treated as always successful. It confirms the grade just
			// as the CPMCPWR_ case further down does on success.
			case CPMCPW_SetGradePacket: {
				ML.simModeGrade.confirm();
				notifySetGradeResponse(true);
				break;
			}
				
			// Confirms no pending value and always reports success to Kickr listeners.
			case CPMCPW_SetRollingResistancePacket: {
				notifySetRollingResistanceResponse(true);
				break;
			}
				
			case CPMCPW_SpindownResultPacket: {
				CPMCPW_SpindownResultPacket spindownResultPacket = (CPMCPW_SpindownResultPacket) packet;
				
				String version = null;
				String serial = null;
				
				// The serial number and firmware revision come from the DeviceInfo capability when
				// the observer has one. Otherwise both stay null in the stored result.
				com.ralrevio.connector.capabilities.DeviceInfo deviceInfo = (com.ralrevio.connector.capabilities.DeviceInfo) getObserver()
						.getCurrentCapability(Capability.CapabilityType.DeviceInfo);
				
				if (deviceInfo != null) {
					serial = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.SERIAL_NUMBER);
					version = deviceInfo.getDeviceInfo(com.ralrevio.connector.capabilities.DeviceInfo.Type.FIRMWARE_REVISION);
				}
				
				// The result is stored and the running flag cleared before the failure test below.
				// A failed spindown therefore still replaces getLastSpinDownResult and ends
				// isSpindownInProgress. Example: time 0 and temperature 0 give a stored zero
				// result plus onSpindownFailed.
				ML.spindownResult = new SpinDownResultImplem(spindownResultPacket.getResultOffset(),
						spindownResultPacket.getResultTemp(), spindownResultPacket.getResultTime(), version,
						serial);
				ML.isSpindownRunning = false;
				
				// if the temp & time are both 0 then this was reported as a failed spindown
				if ((spindownResultPacket.getResultTime() == 0f) && (spindownResultPacket.getResultTemp() == 0f)) {
					notifySpindownFailed(ErrorCode.CONTINUED_SPEEDUP_DURING_SPINDOWN);
				} else {
					notifySpindownComplete(ML.spindownResult);
				}
				
				break;
			}
				
			case CPMCPWR_SetGradePacket: {
				CPMCPWR_SetGradePacket setGradePacket = (CPMCPWR_SetGradePacket) packet;
				// Unlike the CPMCPW_ variant above, this confirms the grade only when the reply
				// reports success.
				if (setGradePacket.success()) {
					ML.simModeGrade.confirm();
					notifySetGradeResponse(true);
				} else {
					notifySetGradeResponse(false);
				}
				break;
			}
				
			case CPMCPWR_SetRollingResistancePacket: {
				CPMCPWR_SetRollingResistancePacket setRollingResistancePacket = (CPMCPWR_SetRollingResistancePacket) packet;
				// For rolling resistance, slope, temperature slope, wheel circumference, wind
				// resistance and wind speed, the pending value is confirmed whatever success()
				// returns. Only the listener call carries the flag.
				ML.simModeRollRes.confirm();
				notifySetRollingResistanceResponse(setRollingResistancePacket.success());
				break;
			}
				
			case CPMCPWR_SetSlopePacket: {
				CPMCPWR_SetSlopePacket setSlopePacket = (CPMCPWR_SetSlopePacket) packet;
				ML.slope.confirm();
				notifySetSlopeResponse(setSlopePacket.success());
				break;
			}
				
			case CPMCPWR_SetTempSlopePacket: {
				CPMCPWR_SetTempSlopePacket setTempSlopePacket = (CPMCPWR_SetTempSlopePacket) packet;
				ML.tempSlope.confirm();
				notifySetTempSlopeResponse(setTempSlopePacket.success());
				break;
			}
				
			case CPMCPWR_SetWheelCircumferencePacket: {
				CPMCPWR_SetWheelCircumferencePacket setWheelCircumferencePacket = (CPMCPWR_SetWheelCircumferencePacket) packet;
				ML.wheelCircumference.confirm();
				notifySetWheelCircumferenceResponse(setWheelCircumferencePacket.success());
				break;
			}
				
			case CPMCPWR_InitSpindownPacket: {
				CPMCPWR_InitSpindownPacket initSpindownPacket = (CPMCPWR_InitSpindownPacket) packet;
				// A successful init sets the running flag and tells listeners the spindown
				// started. A failed one is reported as BLUETOOTH_CONNECTIVITY_ERROR with the flag
				// left false.
				ML.isSpindownRunning = initSpindownPacket.success();
				if (ML.isSpindownRunning) {
					notifySpindownStarted();
				} else {
					notifySpindownFailed(ErrorCode.BLUETOOTH_CONNECTIVITY_ERROR);
				}
				break;
			}
				
			case CPMCPWR_SetModeErgPacket: {
				CPMCPWR_SetModeErgPacket setModeErgPacket = (CPMCPWR_SetModeErgPacket) packet;
				// When the reply echoes the watts, that value goes to confirm(value); otherwise
				// confirm() is called with no argument. Example: sendSetErgMode(200) passes 200 to
				// pending(), and a reply carrying 180 passes 180 to confirm. A failed reply leaves
				// the mode and ergModePower untouched.
				if (setModeErgPacket.success()) {
					ML.bikeTrainerMode = BikeTrainerMode.ERG;
					if (setModeErgPacket.hasErgWatts()) {
						ML.ergModePower.confirm(setModeErgPacket.getErgWatts());
					} else {
						ML.ergModePower.confirm();
					}
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.ERG);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_SetModeResPacket: {
				CPMCPWR_SetModeResPacket setModeResPacket = (CPMCPWR_SetModeResPacket) packet;
				// Same handling as ERG: the resistance is echoed through confirm(value) when
				// present, and the mode becomes RESISTANCE only on success.
				if (setModeResPacket.success()) {
					ML.bikeTrainerMode = BikeTrainerMode.RESISTANCE;
					if (setModeResPacket.hasResistance()) {
						ML.resModeResistance.confirm(setModeResPacket.getResistance());
					} else {
						ML.resModeResistance.confirm();
					}
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.RESISTANCE);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_SetModeSimPacket: {
				CPMCPWR_SetModeSimPacket setModeSimPacket = (CPMCPWR_SetModeSimPacket) packet;
				// Confirms the weight and both coefficients that sendSetSimMode marked pending.
				// Grade and wind speed are confirmed only by their own replies.
				if (setModeSimPacket.success()) {
					ML.bikeTrainerMode = BikeTrainerMode.SIM;
					ML.simModeWeight.confirm();
					ML.simModeRollRes.confirm();
					ML.simModeWindRes.confirm();
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.SIM);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_SetModeStdPacket: {
				CPMCPWR_SetModeStdPacket setModeStdPacket = (CPMCPWR_SetModeStdPacket) packet;
				// The level comes through confirm(value) when the reply has one, otherwise through
				// confirm().
				if (setModeStdPacket.success()) {
					ML.bikeTrainerMode = BikeTrainerMode.STANDARD;
					if (setModeStdPacket.hasLevel()) {
						ML.stdModeLevel.confirm(setModeStdPacket.getLevel());
					} else {
						ML.stdModeLevel.confirm();
					}
					notifySetBikeTrainerModeResponse(true, BikeTrainerMode.STANDARD);
				} else {
					notifySetBikeTrainerModeResponse(false, null);
				}
				break;
			}
				
			case CPMCPWR_SetWindResistancePacket: {
				CPMCPWR_SetWindResistancePacket setWindResistancePacket = (CPMCPWR_SetWindResistancePacket) packet;
				ML.simModeWindRes.confirm();
				notifySetWindResistanceResponse(setWindResistancePacket.success());
				break;
			}
				
			case CPMCPWR_SetWindSpeedPacket: {
				CPMCPWR_SetWindSpeedPacket setWindSpeedPacket = (CPMCPWR_SetWindSpeedPacket) packet;
				ML.simModeWindSpeed.confirm();
				notifySetWindSpeedResponse(setWindSpeedPacket.success());
				break;
			}
				
			case CPMCPWR_TestOpPacket: {
				CPMCPWR_TestOpPacket testOpPacket = (CPMCPWR_TestOpPacket) packet;
				notifyTestOpticalResponse(testOpPacket.success());
				break;
			}
				
			case SerialNumberPacket: {
				// The packet is only stored; no listener is notified.
				ML.serialNumberPacket = (SerialNumberPacket) packet;
				break;
			}
			default: {
				break;
			}
			
			}
		}
	}
	
	@Override
	protected void onDeviceConnected() {
		// super runs first, then BikeTrainer is registered for every product. Kickr and SpinDown
		// are added only when the product type reports isKickr() or equals KINETIC_IN_RIDE. Other
		// products therefore expose no mode or spindown capability.
		super.onDeviceConnected();
		
		registerCapability(Capability.CapabilityType.BikeTrainer);
		
		ProductType productType = getObserver().getProductType();
		
		if (productType.isKickr() || productType == ProductType.KINETIC_IN_RIDE) {
			registerCapability(Capability.CapabilityType.Kickr);
			registerCapability(Capability.CapabilityType.SpinDown);
		}
	}
	
	public void sendAssignDeviceInfo(final int deviceType, final long deviceSN) {
		// Sends the device type and serial number with the passcode. The reply is only logged.
		L.i("sendAssignDeviceInfo", deviceType, deviceSN);
		executeWriteCommand(CPMCPWR_AssignDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, deviceType,
				deviceSN), Packet.Type.CPMCPWR_AssignDeviceInfoPacket);
	}
	
	public void sendEnableAntRadio(boolean enabled) {
		L.i("sendEnableAntRadio", enabled);
		executeWriteCommand(CPMCPWR_EnableAntRadioPacket.encodeRequest(enabled), Packet.Type.CPMCPWR_EnableAntRadioPacket);
	}
	
	public void sendFactoryCalibrateRequest(byte stepNo) {
		// stepNo selects the calibration step. The strain ticks from a successful reply become
		// readable through getFactoryCalibrateStrainTicks.
		L.i("sendFactoryCalibrateRequest", stepNo);
		executeWriteCommand(CPMCPWR_FactoryCalibratePacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE, stepNo),
				Packet.Type.CPMCPWR_FactoryCalibratePacket);
	}
	
	@Override
	public void sendGetAccelerometerInfo() {
		L.i("sendGetAccelerometerInfo");
		executeWriteCommand(CPMCPWR_ReadAcceleromoterPacket.encodeRequest(), Packet.Type.CPMCPWR_ReadAcceleromoterPacket);
	}
	
	@Override
	public boolean sendGetBikeTrainerMode() {
		// Returns the success() of the write command only. The mode itself arrives later in
		// processPacket and reaches listeners through onGetBikeTrainerModeResponse.
		L.i("sendGetBikeTrainerMode");
		return executeWriteCommand(CPMCPWR_ReadModePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadModePacket).success();
	}
	
	@Override
	public void sendGetCalibrationInfo() {
		L.i("sendGetCalibrationInfo");
		// The calibration reply is stored and sent to BikeTrainer listeners by processPacket; this
		// method returns nothing.
		executeWriteCommand(CPMCPWR_ReadCalibrationPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_ReadCalibrationPacket);
	}
	
	@Override
	public void sendGetDeviceCapabilities() {
		L.i("sendGetDeviceCapabilities");
		executeWriteCommand(CPMCPWR_ReadDeviceCapabilitiesPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_ReadDeviceCapabilitiesPacket);
	}
	
	@Override
	public void sendGetDeviceInfo() {
		L.i("sendGetDeviceInfo");
		executeWriteCommand(CPMCPWR_ReadDeviceInfoPacket.encodeRequest(WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_ReadDeviceInfoPacket);
	}
	
	@Override
	public void sendGetTemperature() {
		L.i("sendGetTemperature");
		executeWriteCommand(CPMCPWR_ReadTemperaturePacket.encodeRequest(), Packet.Type.CPMCPWR_ReadTemperaturePacket);
	}
	
	@Override
	public boolean sendSetErgMode(int watts) {
		L.i("sendSetErgMode", watts);
		// The write happens while holding ML, so processPacket, which needs the same lock, cannot
		// handle the reply until pending(watts) has run. When the write reports failure nothing is
		// marked pending and false is returned.
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetModeErgPacket.encodeRequest(watts), Packet.Type.CPMCPWR_SetModeErgPacket)
					.success()) {
				ML.ergModePower.pending(watts);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetResistanceMode(float resistance) {
		L.i("sendSetResistanceMode", resistance);
		// The range is checked before writing: 0 and 1 are accepted, while 1.5 or -0.1 throw
		// IllegalArgumentException and nothing is sent.
		if (resistance < 0f || resistance > 1f) {
			throw new IllegalArgumentException("sendSetResistanceMode Input must be between 0 & 1");
		}
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetModeResPacket.encodeRequest(resistance), Packet.Type.CPMCPWR_SetModeResPacket)
					.success()) {
				ML.resModeResistance.pending(resistance);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetSimMode(float weight, float rollingResistanceCoefficient, float windResistanceCoefficient) {
		L.i("sendSetSimMode", weight, rollingResistanceCoefficient, windResistanceCoefficient, windResistanceCoefficient);
		synchronized (ML) {
			if (executeWriteCommand(
					CPMCPWR_SetModeSimPacket.encodeRequest(weight, rollingResistanceCoefficient,
							windResistanceCoefficient), Packet.Type.CPMCPWR_SetModeSimPacket).success()) {
				// All three values are marked pending together, matching the SetModeSim reply that
				// confirms all three.
				ML.simModeWeight.pending(weight);
				ML.simModeRollRes.pending(rollingResistanceCoefficient);
				ML.simModeWindRes.pending(windResistanceCoefficient);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetSimModeGrade(float grade) {
		L.i("sendSetSimModeGrade",grade);
		// The grade must lie in [-1, 1]. For example, 0.05 passes while 1.2 throws before any
		// write and leaves simModeGrade unchanged.
		if (grade < -1f || grade > 1f) {
			throw new IllegalArgumentException("sendSetSimModeGrade Input must be between -1 & 1");
		}
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetGradePacket.encodeRequest(grade), Packet.Type.CPMCPWR_SetGradePacket)
					.success()) {
				ML.simModeGrade.pending(grade);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetSimModeRollingResistance(float rollingResistanceCoefficient) {
		L.i("sendSetSimModeRollingResistance", rollingResistanceCoefficient);
		// Rolling resistance, wind resistance and wind speed follow the ERG setter pattern: write
		// under ML, and on success mark the value pending and return true.
		synchronized (ML) {
			if (executeWriteCommand(
					CPMCPWR_SetRollingResistancePacket.encodeRequest(rollingResistanceCoefficient),
					Packet.Type.CPMCPWR_SetRollingResistancePacket).success()) {
				ML.simModeRollRes.pending(rollingResistanceCoefficient);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetSimModeWindResistance(float windResistanceCoefficient) {
		L.i("sendSetWindResistence",windResistanceCoefficient);
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetWindResistancePacket.encodeRequest(windResistanceCoefficient),
					Packet.Type.CPMCPWR_SetWindResistancePacket).success()) {
				ML.simModeWindRes.pending(windResistanceCoefficient);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendSetSimModeWindSpeed(float windSpeed) {
		L.i("sendSetSimModeWindSpeed", windSpeed);
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetWindSpeedPacket.encodeRequest(windSpeed),
					Packet.Type.CPMCPWR_SetWindSpeedPacket).success()) {
				ML.simModeWindSpeed.pending(windSpeed);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void sendSetSlope(float slope) {
		L.i("sendSetSlope", slope);
		// The write result is ignored, and the slope is marked pending afterwards in a separate ML
		// block. So the write is not under the same lock hold as the pending() call, unlike the
		// boolean setters.
		executeWriteCommand(CPMCPWR_SetSlopePacket.encodeRequest(slope, WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_SetSlopePacket);
		synchronized (ML) {
			ML.slope.pending(slope);
		}
	}
	
	@Override
	public boolean sendSetStandardMode(int level) {
		L.i("sendSetStandardMode", level);
		// The level must be 0 to 9 inclusive; for example, 10 or -1 throws before any write.
		if (level < 0 || level > 9) {
			throw new IllegalArgumentException("sendSetStandardMode Input must be between 0 & 9");
		}

		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetModeStdPacket.encodeReq(level), Packet.Type.CPMCPWR_SetModeStdPacket)
					.success()) {
				ML.stdModeLevel.pending(level);
				return true;
			} else {
				return false;
			}
		}
	}
	
	public void sendSetTempSlope(float tempSlope) {
		L.i("sendSetTempSlope", tempSlope);
		// Same sequence as sendSetSlope, applied to the temperature slope.
		executeWriteCommand(CPMCPWR_SetTempSlopePacket.encodeRequest(tempSlope, WCPMCP_CALIBRATION_PASSCODE),
				Packet.Type.CPMCPWR_SetTempSlopePacket);
		synchronized (ML) {
			ML.tempSlope.pending(tempSlope);
		}
	}
	
	@Override
	public boolean sendSetWheelCircumference(float circumference) {
		L.i("sendSetWheelCircumference", circumference);
		// Wheel circumference is stored independently of the trainer mode, so its getter is not
		// gated on bikeTrainerMode.
		synchronized (ML) {
			if (executeWriteCommand(CPMCPWR_SetWheelCircumferencePacket.encodeRequest(circumference),
					Packet.Type.CPMCPWR_SetWheelCircumferencePacket).success()) {
				ML.wheelCircumference.pending(circumference);
				return true;
			} else {
				return false;
			}
		}
	}
	
	@Override
	public boolean sendStartSpinDown() {
		L.i("sendStartSpindown");
		// Returns whether the write succeeded. Spindown start or failure arrives later through
		// processPacket.
		return executeWriteCommand(CPMCPWR_InitSpindownPacket.encodeRequest(), Packet.Type.CPMCPWR_InitSpindownPacket)
				.success();
	}
	
	public void sendTestOptical() {
		L.i("sendTestOptical");
		// The test result reaches BikeTrainer listeners through onTestOpticalResponse.
		executeWriteCommand(CPMCPWR_TestOpPacket.encodeRequest(), Packet.Type.CPMCPWR_TestOpPacket);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////
	// Responses
	// //////////////////////////////////////////////////////////////////////////////////////
	
	private void notifyAssignDeviceInfoResponse(boolean success) {
		// Log only, like the enable-radio, factory calibrate, slope and temperature slope
		// notifiers; no listener interface has a callback for them.
		L.i("notifyAssignDeviceInfoResponse", success);
	}
	
	private void notifyEnableAntRadioResponse(boolean success) {
		L.i("notifyEnableAntRadioResponse", success);
	}
	
	private void notifyFactoryCalibrateResponse(boolean success, final int strainTicks) {
		L.i("notifyFactoryCalibrateResponse", success, strainTicks);
	}
	
	private void notifyReadAccelerometerResponse(final boolean success, final BikeTrainer.AccelerometerInfo accelerometerResult) {
		L.i("notifyReadAcceleromoterResponse", success, accelerometerResult);
		// Returns without posting when no listener is registered. Otherwise one Runnable is posted
		// that calls each listener with the captured final arguments. The empty check happens now,
		// but the loop reads the set when the Runnable runs.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onGetAccelerometerInfoResponse(success, accelerometerResult);
				}
			}
		});
	}
	
	private void notifyReadCalibrationResponse(final boolean success, final BikeTrainer.CalibrationInfo readCalibrationResult) {
		L.i("notifyReadCalibrationResponse", success, readCalibrationResult);
		// Same dispatch as the accelerometer notifier; a failed read passes null as the
		// calibration info.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onGetCalibrationInfoResponse(success, readCalibrationResult);
				}
			}
		});
	}
	
	private void notifyReadDeviceCapabilitiesResponse(final boolean success, final int deviceCapabilities) {
		L.i("notifyReadDeviceCapabilitiesResponse", success, deviceCapabilities);
		// deviceCapabilities is Integer.MIN_VALUE when success is false.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onGetDeviceCapabilitiesResponse(success, deviceCapabilities);
				}
			}
		});
	}
	
	private void notifyReadDeviceInfoResponse(final boolean success, final BikeTrainer.DeviceInfo readDeviceInfoResult) {
		L.i("notifyReadDeviceInfoResponse", success, readDeviceInfoResult);
		// A failed read passes null device info.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onGetDeviceInfoResponse(success, readDeviceInfoResult);
				}
			}
		});
	}
	
	private void notifyReadModeResponse(final boolean success, final BikeTrainerMode bikeTrainerMode) {
		L.i("notifyReadModeResponse", success, bikeTrainerMode);
		// Goes to Kickr listeners rather than BikeTrainer ones. bikeTrainerMode is null when
		// success is false.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onGetBikeTrainerModeResponse(success, bikeTrainerMode);
				}
			}
		});
		
	}
	
	private void notifyReadTemperatureResponse(final boolean success, final int temperature) {
		L.i("notifyReadTemperatureResponse", success, temperature);
		// temperature is Integer.MIN_VALUE on failure.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onGetTemperatureResponse(success, temperature);
				}
			}
		});
	}
	
	private void notifySetBikeTrainerModeResponse(final boolean success, final BikeTrainerMode bikeTrainerMode) {
		L.i("notifySetBikeTrainerModeResponse", success, bikeTrainerMode);
		// Used by all four mode replies. A failure carries a null mode, so listeners cannot tell
		// which mode request failed from this call alone.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetBikeTrainerModeResponse(success, bikeTrainerMode);
				}
			}
		});
	}
	
	private void notifySetGradeResponse(final boolean success) {
		L.i("notifySetGradeResponse", success);
		// Called from both grade reply types; the CPMCPW_ one always passes true.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetSimModeGradeResponse(success);
				}
			}
		});
	}
	
	private void notifySetRollingResistanceResponse(final boolean success) {
		L.i("notifySetRollingResistanceResponse", success);
		// The CPMCPW_ rolling resistance reply always passes true here, while the CPMCPWR_ one
		// passes the packet's flag.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetSimModeRollingResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetSlopeResponse(boolean success) {
		L.i("notifySetSlopeResponse", success);
	}
	
	private void notifySetTempSlopeResponse(boolean success) {
		L.i("notifySetTempSlopeResponse", success);
	}
	
	private void notifySetWheelCircumferenceResponse(final boolean success) {
		L.i("notifySetWheelCircumferenceResponse", success);
		// Kickr listeners receive only the flag. The confirmed circumference is read through
		// getWheelCircumference.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetWheelCircumferenceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindResistanceResponse(final boolean success) {
		L.i("notifySetWindResistanceResponse", success);
		// Same Kickr dispatch as the other sim-mode setters.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetSimModeWindResistanceResponse(success);
				}
			}
		});
	}
	
	private void notifySetWindSpeedResponse(final boolean success) {
		L.i("notifySetWindSpeedResponse", success);
		// Same Kickr dispatch, carrying only the flag from the wind speed reply.
		if (mKickrListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Kickr.Listener listener : mKickrListeners) {
					listener.onSetSimModeWindSpeedResponse(success);
				}
			}
		});
	}
	
	private void notifySpindownComplete(final SpinDownResultImplem spinDownResult) {
		L.i("notifySpindownComplete", spinDownResult);
		// The analytics event is sent inside the posted Runnable, so it is skipped when no
		// SpinDown listener is registered. The result time is cast to long, dropping any fraction;
		// for example, 12.7 becomes 12.
		if (mSpinDownListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				
				GoogleAnalytics.spindownComplete(mContext, getObserver().getProductType(),
						(long) spinDownResult.getResultTime());
				
				for (SpinDown.Listener listener : mSpinDownListeners) {
					listener.onSpindownComplete(spinDownResult);
				}
			}
		});
	}
	
	private void notifySpindownFailed(final ErrorCode errorCode) {
		L.i("notifySpindownFailed");
		// Only the listeners receive errorCode; the log line does not include it.
		if (mSpinDownListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDown.Listener listener : mSpinDownListeners) {
					listener.onSpindownFailed(errorCode);
				}
			}
		});
	}
	
	private void notifySpindownStarted() {
		L.i("notifySpindownStarted");
		// Sent only after a successful init-spindown reply.
		if (mSpinDownListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (SpinDown.Listener listener : mSpinDownListeners) {
					listener.onSpindownStarted();
				}
			}
		});
	}
	
	private void notifyTestOpticalResponse(final boolean success) {
		L.i("notifyTestOpticalResponse", success);
		// Goes to BikeTrainer listeners although the optical test is sent from a plain public
		// method.
		if (mBikeTrainerListeners.isEmpty()) return;
		
		mCallbackHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BikeTrainer.Listener listener : mBikeTrainerListeners) {
					listener.onTestOpticalResponse(success);
				}
			}
		});
	}

	@Override
	public boolean isSpindownInProgress() {
		// Reads the flag under ML so it matches the last processed init or result packet.
		synchronized (ML) { 
			return ML.isSpindownRunning;
		}
	}

	@Override
	public SpinDownResult getLastSpinDownResult() {
		// Null until the first spindown result packet arrives, whether that spindown succeeded or
		// failed.
		synchronized (ML) {
			if (ML.spindownResult != null) {
				return ML.spindownResult;
			} else {
				return null;
			}
		}
	}

	@Override
	public float getWheelCircumference() {
		// Float.MIN_VALUE is the smallest positive float, not a negative number, so callers must
		// compare against it exactly to detect "not confirmed".
		synchronized (ML) {
			if (ML.wheelCircumference.isConfirmed()) {
				return ML.wheelCircumference.getConfirmed();
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public BikeTrainerMode getBikeTrainerMode() {
		synchronized (ML) {
			// Null until a successful mode read or mode set reply has been processed.
			return ML.bikeTrainerMode;
		}
	}

	@Override
	public int getErgModePower() {
		// Returns the watts only when the current mode is ERG and the value is confirmed. Example:
		// ERG at 200 W is confirmed, then a successful SIM reply sets the mode to SIM; this getter
		// now returns Integer.MIN_VALUE even though 200 is still held.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.ERG) {
				if (ML.ergModePower.isConfirmed()) {
					return ML.ergModePower.getConfirmed();
				} else {
					return Integer.MIN_VALUE;
				}
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}

	@Override
	public float getSimModeGrade() {
		// Gated on SIM mode, like the other sim-mode getters below.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
				if (ML.simModeGrade.isConfirmed()) {
					return ML.simModeGrade.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public float getResistanceModeResistance() {
		// Reports a value only while the mode is RESISTANCE.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.RESISTANCE) {
				if (ML.resModeResistance.isConfirmed()) {
					return ML.resModeResistance.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public float getSimModeRollingResistanceCoefficient() {
		// The coefficient can be confirmed either by the sim mode reply or by a rolling resistance
		// reply.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
				if (ML.simModeRollRes.isConfirmed()) {
					return ML.simModeRollRes.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public float getSimModeWeight() {
		// Weight is confirmed only by the sim mode reply.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
				if (ML.simModeWeight.isConfirmed()) {
					return ML.simModeWeight.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public float getSimModeWindResistanceCoefficient() {
		// The coefficient can be confirmed by the sim mode reply or by a wind resistance reply.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
				if (ML.simModeWindRes.isConfirmed()) {
					return ML.simModeWindRes.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public float getSimModeWindSpeed() {
		// Wind speed is confirmed only by its own reply and is then visible only while the mode is
		// SIM.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.SIM) {
				if (ML.simModeWindSpeed.isConfirmed()) {
					return ML.simModeWindSpeed.getConfirmed();
				} else {
					return Float.MIN_VALUE;
				}
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	public float getTempSlope() {
		synchronized (ML) {
			// Not gated on the trainer mode; Float.MIN_VALUE until a temperature slope reply has
			// confirmed a value.
			if (ML.tempSlope.isConfirmed()) {
				return ML.tempSlope.getConfirmed();
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	public float getSlope() {
		synchronized (ML) {
			// Not gated on the trainer mode; Float.MIN_VALUE until a slope reply has confirmed a
			// value.
			if (ML.slope.isConfirmed()) {
				return ML.slope.getConfirmed();
			} else {
				return Float.MIN_VALUE;
			}
		}
	}

	@Override
	public int getStandardModeLevel() {
		// Integer.MIN_VALUE unless the mode is STANDARD and a level has been confirmed.
		synchronized (ML) {
			if (ML.bikeTrainerMode == BikeTrainerMode.STANDARD) {
				if (ML.stdModeLevel.isConfirmed()) {
					return ML.stdModeLevel.getConfirmed();
				} else {
					return Integer.MIN_VALUE;
				}
			} else {
				return Integer.MIN_VALUE;
			}
		}
	}

	/**
	 * Snapshot of one spindown result, plus the firmware version and serial number looked up when
	 * the result arrived. All fields are final and set only in the constructor, so a stored result
	 * never changes after processPacket creates it.
	 */
	private static class SpinDownResultImplem implements SpinDownResult {
		
		final int offset;
		final float temp, time;
		final String version, serial;
		
		private SpinDownResultImplem (int offset, float temp, float time, String version, String serial) {
			this.offset = offset;
			this.temp = temp;
			this.time = time; 
			this.version = version; 
			this.serial = serial;
		}
		
		@Override
		public int getResultOffset() {
			return offset;
		}
		
		@Override
		public float getResultTemp() {
			return temp;
		}
		
		@Override
		public float getResultTime() {
			return time;
		}

		@Override
		public String getFirmwareVersion() {
			return version;
		}

		@Override
		public String getSerialNumber() {
			return serial;
		}

		@Override
		public String toString() {
			// Used when notifySpindownComplete logs the result. version and serial print as null
			// when no DeviceInfo capability was available.
			return "SpinDownResultImplem [offset=" + offset + ", temp=" + temp + ", time=" + time + ", version="
					+ version + ", serial=" + serial + "]";
		}
		
	}
	
}
