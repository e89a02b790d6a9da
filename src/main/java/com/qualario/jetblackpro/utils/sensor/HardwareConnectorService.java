/*
 * Runs as an Android service that owns three sensor connectors (Wahoo, ANT and BLE) and the list
 * of saved sensors, and turns connector callbacks into named NotificationEvents on the app bus.
 * onCreate must run before any other method, because it creates the handler, loads the saved
 * sensors and starts the connectors that every other method uses. Clients bind and reach the
 * instance through the binder. Live readings are taken only from saved sensors that report
 * themselves connected. Fitness-equipment control is built from the connected BLE and ANT fitness
 * sensors, and the last resistance and target power it sends come back through the data listener.
 */
package com.qualario.jetblackpro.utils.sensor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.qualario.jetblackpro.BusProvider;
import com.qualario.jetblackpro.models.NotificationEvent;
import com.qualario.jetblackpro.models.WhisperProTrainer;
import com.qualario.jetblackpro.utils.Units;
import com.qualario.jetblackpro.utils.sensor.connector.AntConnector;
import com.qualario.jetblackpro.utils.sensor.connector.BleConnector;
import com.qualario.jetblackpro.utils.sensor.connector.SensorConnector;
import com.qualario.jetblackpro.utils.sensor.connector.WahooConnector;
import com.qualario.jetblackpro.utils.sensor.dfu.DeviceFirmwareChecking;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControl;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlANT;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlFTMS;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlManager;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.AntSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.BleSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.DiscoverError;
import com.qualario.jetblackpro.utils.sensor.model.HardwareState;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.qualario.jetblackpro.utils.sensor.saving.SensorStorage;
import com.ralrevio.connector.HardwareConnectorEnums;
import com.ralrevio.connector.HardwareConnectorTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HardwareConnectorService extends Service
		implements HardwareConnectorListener, FEControlManager.OnDataListener {

	/**
	 * Event names carried by each NotificationEvent; bus subscribers match on these strings, so
	 * renaming one changes which listeners react.
	 */
	public static final String ON_DEVICE_DISCOVERED = "onDeviceDiscovered";
	public static final String ON_DISCOVERED_DEVICE_STATE_CHANGED = "onDiscoveredDeviceStateChanged";
	public static final String ON_DISCOVERED_DEVICE_LOST = "onDiscoveredDeviceLost";
	public static final String ON_SENSOR_CONNECTION_STATE_CHANGED = "onSensorConnectionStateChanged";
	public static final String ON_SENSOR_CONNECTION_DATA_CHANGED = "onSensorConnectionDataChanged";
	public static final String ON_DISCOVERED_DEVICE_RSSI_CHANGED = "onDiscoveredDeviceRssiChanged";
	public static final String ON_CONNECTOR_STATE_CHANGED = "onConnectorStateChanged";
	public static final String ON_SAVED_SENSORS_CHANGED = "onSavedSensorsChanged";
	public static final String ON_NEW_CAPABILITY_DETECTED = "onSensorConnectionNewCapabilityDetected";
	public static final String ON_DISCOVERED_ERROR = "onDeviceError";

    /**
     * One binder instance is returned for every bind, so all clients get the same service object.
     */
    private final IBinder mBinder = new HardwareConnectorServiceBinder();

    /**
     * getService hands back the enclosing service, so a client that casts the IBinder calls the
     * service methods directly.
     */
    class HardwareConnectorServiceBinder extends Binder {
        public HardwareConnectorService getService() {
            return HardwareConnectorService.this;
        }
    }

	private WahooConnector wahooConnector;
	private AntConnector antConnector;
    private BleConnector bleConnector;

	/**
	 * Runs on the main looper, so bus posts reach subscribers on the main thread whichever thread
	 * the connector callback came from.
	 */
	private Handler handler;

	private SensorStorage sensorStorage;
	/**
	 * In-memory mirror of stored sensors, changed by saveSensor and forgetSensor only after
	 * storage reports success; getSavedSensors returns this same list, not a copy.
	 */
	private List<SensorModel> savedSensors;



	/**
	 * Only the event name is posted, not the device, so subscribers must query the service again
	 * for current lists.
	 */
	@Override
	public void onDeviceDiscovered(SensorModel device) {
        notifyEvent(ON_DEVICE_DISCOVERED);
	}

	@Override
	public void onDiscoveredDeviceLost(SensorModel device) {
        notifyEvent(ON_DISCOVERED_DEVICE_LOST);
	}

	/**
	 * The one callback that carries data: the error travels in a Bundle under the key "error".
	 */
	@Override
	public void onDiscoveredError(SensorConnector sensorConnector, DiscoverError error) {
		Bundle data = new Bundle();
		data.putSerializable("error", error);

		notifyEventWithData(ON_DISCOVERED_ERROR, data);
	}

	@Override
	public void onDiscoveredDeviceRssiChanged(SensorModel device) {
        notifyEvent(ON_DISCOVERED_DEVICE_RSSI_CHANGED);
	}

	@Override
	public void onSensorConnectionNewCapabilityDetected(SensorModel sensorModel) {
        notifyEvent(ON_NEW_CAPABILITY_DETECTED);
	}

	@Override
	public void onSensorConnectionStateChanged(SensorModel sensorModel) {
        notifyEvent(ON_SENSOR_CONNECTION_STATE_CHANGED);
	}

	@Override
	public void onSensorConnectionDataChanged(SensorModel sensorModel) {
        notifyEvent(ON_SENSOR_CONNECTION_DATA_CHANGED);
	}

	@Override
	public void onConnectorStateChanged(HardwareConnectorTypes.NetworkType networkType,
			HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState) {
        notifyEvent(ON_CONNECTOR_STATE_CHANGED);
	}

	/**
	 * Always asynchronous: even when called on the main thread the event reaches the bus on a
	 * later message-loop pass.
	 */
	public void notifyEvent(final String nameOfEvent) {
		handler.post(new Runnable() {
			@Override public void run() {
				BusProvider.getInstance().post(
						new NotificationEvent(nameOfEvent));
			}
		});
	}


	private void notifyEventWithData(final String nameOfEvent, final Bundle data) {
		handler.post(new Runnable() {
			@Override public void run() {
				final NotificationEvent notificationEvent = new NotificationEvent(nameOfEvent, data);
				BusProvider.getInstance().post(notificationEvent);
			}
		});
	}

	/**
	 * Covers Wahoo and ANT only; BLE discovery is switched separately by the two methods below.
	 */
	public void enableDiscovery() {
		wahooConnector.enableDiscovery();
		antConnector.enableDiscovery();
	}

	public void disableDiscovery() {
		wahooConnector.disableDiscovery();
		antConnector.disableDiscovery();
	}

    public void enableBleDiscovery() {
        bleConnector.enableDiscovery();
    }

    public void disableBleDiscovery() {
        bleConnector.disableDiscovery();
    }

	/**
	 * Builds a fresh list on each call, then sets each entry's saved flag by matching against
	 * savedSensors with sameSensor, which changes the connectors' own model objects.
	 */
	public List<SensorModel> getDiscoveredSensors() {
		List<SensorModel> discoveredSensors = new ArrayList<>();
		discoveredSensors.addAll(wahooConnector.getDiscoveredSensors());
		discoveredSensors.addAll(antConnector.getDiscoveredSensors());

		for (SensorModel discoveredSensor : discoveredSensors) {
			discoveredSensor.setSaved(isSaved(discoveredSensor));
		}

		return discoveredSensors;
	}

    /**
     * Keeps only BleSensorModel entries from the BLE connector and leaves their saved flag
     * untouched.
     */
    public List<BleSensorModel> getBleDiscoveredSensors() {
        List<SensorModel> discoveredSensors = bleConnector.getDiscoveredSensors();
        List<BleSensorModel> bleDiscoveredSensors = new ArrayList<>();
        for(SensorModel model: discoveredSensors){
            if(model instanceof BleSensorModel){
                bleDiscoveredSensors.add((BleSensorModel)model);
            }
        }
        return bleDiscoveredSensors;
    }

	private boolean isSaved(SensorModel sensorModel) {
		for (SensorModel savedSensorModel : savedSensors) {
			if (savedSensorModel.sameSensor(sensorModel))
				return true;
		}
		return false;
	}

	public List<SensorModel> getSavedSensors() {
		return savedSensors;
	}

	/**
	 * Drawn from the saved list, so a sensor connected through connectSensor but never saved is
	 * not counted here or in any reading below.
	 */
	public List<SensorModel> getConnectedSensors() {
		List<SensorModel> connectedSensors = new ArrayList<SensorModel>();
		for (SensorModel savedSensor : getSavedSensors()) {
			if (savedSensor.isConnected())
				connectedSensors.add(savedSensor);
		}
		return connectedSensors;
	}

	/**
	 * Returns the first match in saved order, or null; the cast relies on isAntFitnessSensor
	 * holding only for AntFitnessSensorModel instances.
	 */
	public AntFitnessSensorModel getConnectedAntFitnessSensor() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.isAntFitnessSensor()) {
				return (AntFitnessSensorModel) connectedSensor;
			}
		}
		return null;
	}

	public WahooSensorModel getConnectedBleFitnessSensor() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.isBleFitnessSensor()) {
				return (WahooSensorModel) connectedSensor;
			}
		}
		return null;
	}

	public SensorModel getConnectedFitnessSensor() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.isFitnessSensor()) {
				return connectedSensor;
			}
		}
		return null;
	}

	/**
	 * Routed by model type; a model that is neither a WahooSensorModel nor an AntSensorModel is
	 * ignored.
	 */
	public void connectSensor(SensorModel sensor) {
		if (sensor instanceof WahooSensorModel) {
			wahooConnector.connectSensor(sensor);
		} else if (sensor instanceof AntSensorModel) {
			antConnector.connectSensor(sensor);
		}
	}

	public void disconnectSensor(SensorModel sensor) {
		if (sensor instanceof WahooSensorModel) {
			wahooConnector.disconnectSensor(sensor);
		} else if (sensor instanceof AntSensorModel) {
			antConnector.disconnectSensor(sensor);
		}
	}

	/**
	 * Storage is written first; only on success is a clone of the connection info added and
	 * returned, and callers should keep that clone because it is the object the readings and
	 * connected lists inspect. On failure it returns null and posts nothing.
	 */
	public SensorModel saveSensor(SensorModel sensor) {
		if (sensorStorage.saveSensor(getApplicationContext(), sensor)) {
			SensorModel clonedSensor = sensor.cloneConnectionInfo();
			savedSensors.add(clonedSensor);

            notifyEvent(ON_SAVED_SENSORS_CHANGED);
            // Posted too because the saved flag set by getDiscoveredSensors now differs for this
            // sensor.
            notifyEvent(ON_DISCOVERED_DEVICE_STATE_CHANGED);
		    return clonedSensor;
		}
		return null;
	}

	/**
	 * Removes every saved entry that matches, duplicates included, and disconnects any that is
	 * connected or connecting; events go out only if at least one entry was removed.
	 */
	public void forgetSensor(SensorModel sensor) {
		if (sensorStorage.forgetSensor(getApplicationContext(), sensor)) {
			boolean changed = false;
			Iterator<SensorModel> iterator = savedSensors.iterator();
			while (iterator.hasNext()) {
				SensorModel savedSensor = iterator.next();
				if (savedSensor.sameSensor(sensor)) {
					changed = true;
					iterator.remove();
					if (savedSensor.isConnected() || savedSensor.isConnecting()) {
						disconnectSensor(savedSensor);
					}
				}
			}

            if(changed) {
                notifyEvent(ON_SAVED_SENSORS_CHANGED);
                notifyEvent(ON_DISCOVERED_DEVICE_STATE_CHANGED);
            }
		}
	}

	/**
	 * Get the connection state of the connector for the given protocol.
	 * 
	 * @return enable or disable. BLE without scan permission becomes 'disable'; unknown states become 'not supported'.
	 */
	public HardwareState getHardwareConnectorState(ProtocolType protocol) {

        // Any protocol other than ANT maps to BTLE, and both networks are read from the Wahoo
        // connector.
        HardwareConnectorTypes.NetworkType networkType = (protocol == ProtocolType.ANT)
                ? HardwareConnectorTypes.NetworkType.ANT : HardwareConnectorTypes.NetworkType.BTLE;
		HardwareConnectorEnums.HardwareConnectorState hardwareConnectorState = wahooConnector.getHardwareConnectorState(networkType);
		switch (hardwareConnectorState) {
			case HARDWARE_NOT_ENABLED:
				return HardwareState.DISABLE;
			case HARDWARE_READY:

                // For example, BLE hardware that is ready but lacks scan permission reports
                // DISABLE, while ANT in the same state reports ENABLE.
                if(protocol == ProtocolType.BLE) {
                    BluetoothPermissionHandle handle = new BluetoothPermissionHandle(getApplicationContext());
                    if(!handle.isPermissionToScanBLEGranted()){ //PERMISSION KO
                        return HardwareState.DISABLE;
                    }
                }
                //Else if there is no need of particular permissions to connect (like for ANT itself)
                return HardwareState.ENABLE;
			default:
				return HardwareState.NOT_SUPPORTED;
		}
	}

	/**
	 * The last positive value in saved order wins: sensors reading 150 then 140 give 140, readings
	 * 0 then 140 give 140, and with none it returns 0.
	 */
	public int getHeartRate() {
		int heartRate = 0;
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasHeartRate() && connectedSensor.getHeartRate() > 0) {
				heartRate = connectedSensor.getHeartRate();
			}
		}
		return heartRate;
	}

	/**
	 * True when any connected sensor has the capability, even if its current reading is zero.
	 */
	public boolean hasHeartRate() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasHeartRate()) {
				return true;
			}
		}
		return false;
	}

	public int getCadence() {
		int cadence = 0;
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasCadence() && connectedSensor.getCadence() > 0) {
				cadence = connectedSensor.getCadence();
			}
		}
		return cadence;
	}

	public boolean hasCadence() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasCadence()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same last-positive rule, in metres per second; the unit code goes straight to Units, so with
	 * no reading it converts 0.
	 */
	public float getSpeed(int unit) {
		float speedMS = 0f;
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasSpeed() && connectedSensor.getSpeedMetOnSecond() > 0) {
				speedMS = connectedSensor.getSpeedMetOnSecond();
			}
		}
		return Units.convertSpeedFromMetOnSeconds(speedMS, unit);
	}

	public boolean hasSpeed() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasSpeed()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Held in whole metres as a long before conversion; an unset reading stays 0.
	 */
	public float getDistance(int unit) {
		long distance = 0L;
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasDistance() && connectedSensor.getDistanceMet() > 0) {
				distance = connectedSensor.getDistanceMet();
			}
		}
		return Units.convertDistanceFromMeter(distance, unit);
	}

	public boolean hasDistance() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasDistance()) {
				return true;
			}
		}
		return false;
	}

	public int getPower() {
		int power = 0;
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasPower() && connectedSensor.getPower() > 0) {
				power = connectedSensor.getPower();
			}
		}
		return power;
	}

	public boolean hasPower() {
		for (SensorModel connectedSensor : getConnectedSensors()) {
			if (connectedSensor.hasPower()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Raw values from FEControlManager callbacks, both 0 until the first send.
	 */
	private int lastTrainerResistanceSent;
	private int lastTrainerTargetPowerSent;

	/**
	 * The stored value is in trainer units and is converted back to a level through a new
	 * WhisperProTrainer on each call.
	 */
	public int getLastResistanceLevelSent() {
		WhisperProTrainer trainer = new WhisperProTrainer();
		return trainer.convertFromTrainerResistance(lastTrainerResistanceSent);
	}

	public int getLastTargetPowerSent() {
		return lastTrainerTargetPowerSent;
	}

	@Override
	public void onTrainerResistanceSent(int value) {
		lastTrainerResistanceSent = value;
	}

	@Override
	public void onTargetPowerSent(int value) {
		lastTrainerTargetPowerSent = value;
	}

	/**
	 * Builds a new manager on each call; it may hold FTMS, ANT, both or neither, and FTMS is added
	 * only when the BLE sensor has a live connection object. Passing this service as listener
	 * records the values it sends.
	 */
	public FEControlManager getFeControl() {
		List<FEControl> feControls = new ArrayList<>();

		WahooSensorModel bleFitnessSensor = getConnectedBleFitnessSensor();
		if (bleFitnessSensor != null && bleFitnessSensor.getBleConnection() != null) {
			feControls.add(new FEControlFTMS(bleFitnessSensor));
		}

		AntFitnessSensorModel antFitnessSensor = getConnectedAntFitnessSensor();
		if (antFitnessSensor != null) {
			feControls.add(new FEControlANT(antFitnessSensor));
		}

		return new FEControlManager(this, feControls);
	}

	/**
	 * The check starts at once; the returned object lets the caller keep hold of the running
	 * check.
	 */
	public DeviceFirmwareChecking findFirmwareRevision(final BleSensorModel bleSensorModel, final DeviceFirmwareChecking.FirmwareCheckingListener listener) {
		DeviceFirmwareChecking checking = new DeviceFirmwareChecking(this, bleSensorModel, listener);
		checking.checkFirmwareRevision();
		return checking;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and reloads the sensors.
        return Service.START_STICKY;
    }

    @Override
	public void onCreate() {
        super.onCreate();

		Log.d(HardwareConnectorService.class.getName(), "Service created");
		// Created before the connectors start, since their callbacks can call notifyEvent at once.
		this.handler = new Handler(Looper.getMainLooper());

		sensorStorage = new SensorStorage();
		// Loaded before the connectors start, so isSaved and the readings have a list to scan.
		savedSensors = sensorStorage.loadSensors(getApplicationContext());

		wahooConnector = new WahooConnector(this, this);
		wahooConnector.start();

		antConnector = new AntConnector(this, this);
		antConnector.start();

		bleConnector = new BleConnector(this, this);
		bleConnector.start();
	}

	@Override
	public void onDestroy() {
        super.onDestroy();
		Log.d(HardwareConnectorService.class.getName(), "Service destroy");
		// Connectors are torn down here; runnables already posted to the handler are not removed
		// and may still reach the bus.
		wahooConnector.destroy();
		antConnector.destroy();
		bleConnector.destroy();
	}
}
