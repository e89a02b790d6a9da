/*
 * Manages one BLE GATT connection to a trainer sensor and feeds its data into the shared sensor
 * model. connect() opens GATT with a callback. On connection that callback resets per-connection
 * state and discovers services, then subscribes to the characteristics of the fitness machine,
 * battery and custom configuration services when present. Descriptor writes go through a queue
 * that sends one at a time; when it drains, the resistance range is read. Incoming notifications
 * are parsed with FtmsPacketUtil into the sensor and reported to the listener. Fitness-machine
 * control-point requests send a zero byte first and the real request only after that succeeds;
 * control-point responses resolve entries in the command queue.
 */
package com.qualario.jetblackpro.utils.sensor.bluetoothfitnessconnection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.qualario.jetblackpro.utils.sensor.HardwareConnectorListener;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FEControlFTMS;
import com.qualario.jetblackpro.utils.sensor.fitnesscontrol.FtmsPacketUtil;
import com.qualario.jetblackpro.utils.sensor.model.HeartRateInSmartTrainer;
import com.qualario.jetblackpro.utils.sensor.model.ProtocolType;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.qualario.jetblackpro.utils.text.StringUtil;
import com.ralrevio.connector.conn.connections.params.BTLEConnectionParams;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * The gatt field is replaced on each connect and nulled by close, so writes return false and
 * service lookups return null or false while closed.
 */
public class BleRawConnection {
    private static final String LOG_TAG = BleRawConnection.class.getSimpleName();

    /**
     * Standard Bluetooth SIG 16-bit UUIDs written in full with the SIG base UUID.
     */
    public static final String BATTERY_SERVICE_UUID = "0000180f-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_CHARACTERISTIC_LEVEL_UUID = "00002a19-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_SERVICE_UUID = "00001826-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_FITNESS_MACHINE_FEATURE_UUID = "00002acc-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_INDOOR_BIKE_DATA_UUID = "00002ad2-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_TRAINING_STATUS_UUID = "00002ad3-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_RESISTANCE_LEVEL_RANGE_UUID = "00002ad6-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT_UUID = "00002ad9-0000-1000-8000-00805f9b34fb";
    private static final String FTMS_CHARACTERISTIC_FITNESS_MACHINE_STATUS_UUID = "00002ada-0000-1000-8000-00805f9b34fb";
    /**
     * Client Characteristic Configuration descriptor; it is looked up on every characteristic
     * being subscribed, including battery and custom-service ones.
     */
    private static final String FTMS_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Vendor 128-bit UUIDs: writes to the control point are tracked like FTMS control-point
     * writes, and status notifications carry heart-rate monitor scan entries.
     */
    private static final String JBCS_SERVICE_UUID = "C4630001-003F-4CEC-8994-E489B04D857F";
    private static final String JBCS_FEATURE_CHARACTERISTIC_UUID = "C4632B03-003F-4CEC-8994-E489B04D857F";
    private static final String JBCS_CONTROL_POINT_CHARACTERISTIC_UUID = "C4632B04-003F-4CEC-8994-E489B04D857F";
    private static final String JBCS_STATUS_CHARACTERISTIC_UUID = "C4632B05-003F-4CEC-8994-E489B04D857F";

    private Context ctx;
    private WahooSensorModel sensor;
    private BluetoothGatt bluetoothGatt;
    private HardwareConnectorListener listener;
    private BluetoothGattCallback gattCallback;

    /**
     * Android's GATT client runs one operation at a time, so the head of this queue is the
     * descriptor currently being written and the rest wait for onDescriptorWrite.
     */
    private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<>();
    /**
     * Created on each connect and nulled on disconnect; a characteristic written while it is null
     * is still sent but reported as failed.
     */
    private QueueCommand commands;
    private FEControlFTMS.StateCalibrationListener stateCalibrationListener = null;

    /**
     * Sum of raw distance values seen before each detected rollover.
     */
    private int distanceAccumulated;
    /**
     * Last raw distance value from the indoor bike data; compared with the next one to detect a
     * rollover.
     */
    private int distanceTraveled;

    /**
     * Null until a fitness machine service is discovered, then GENERAL.
     */
    private AntPlusFitnessEquipmentPcc.EquipmentType equipmentType;

    /**
     * Becomes true only after the 0x07 request gets a success response, and is reset on every
     * connect.
     */
    private boolean isWrote07 = false;


    /**
     * Only stores its arguments; no Bluetooth work starts until connect().
     */
    public BleRawConnection(Context context, WahooSensorModel wahooSensorModel, HardwareConnectorListener connectorListener) {
        ctx = context;
        this.sensor = wahooSensorModel;
        this.listener = connectorListener;
    }

    public AntPlusFitnessEquipmentPcc.EquipmentType getEquipmentType() {
        return equipmentType;
    }

    /**
     * A true result only means the attempt started; the outcome arrives later in
     * onConnectionStateChange. Each failure path calls close() first.
     */
    public boolean connect() {
        if (this.sensor == null || !(this.sensor.getConnectionParams() instanceof BTLEConnectionParams)) {
            Log.w(LOG_TAG, "Sensor has problem. Sensor it not null WahooSensorModel and type is bluetooth");
            close();
            return false;
        }

        BTLEConnectionParams connectionParams = (BTLEConnectionParams) this.sensor.getConnectionParams();
        BluetoothDevice device = connectionParams.getBluetoothDevice();

        // Reset before connecting so each new connection sends the 0x07 request again.
        isWrote07 = false;
        initGattCallback();
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // wait.
        bluetoothGatt = device.connectGatt(ctx, false, gattCallback);
        if (bluetoothGatt == null) {
            Log.e(LOG_TAG, "Device doesn't support bluetooth");
            close();
            return false;
        }

        Log.d(LOG_TAG, "Trying to create a new connection.");
        return true;

    }

    private void initGattCallback() {
        gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                // Keeps the field in step with the instance the stack reports.
                bluetoothGatt = gatt;

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    // Runs before discovery so the command queue exists before any subscription or
                    // control-point write can happen.
                    initializeDataForConnected();
                    //discover service for set notification or indication characteristic
                    gatt.discoverServices();

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // State is cleared before close(); after close the gatt field is null, so
                    // later writes return false.
                    clearDataForDisconnected();
                    close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // On a failed discovery nothing is subscribed and no capability is reported.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothGattService ftmsService = getFTMSService();
                    BluetoothGattService batteryService = getBatteryService();
                    BluetoothGattService qualaRioService = getQualaRioConfigurationService();


                    if (ftmsService != null) {
                        equipmentType = AntPlusFitnessEquipmentPcc.EquipmentType.GENERAL;
                        listener.onSensorConnectionNewCapabilityDetected(sensor);
                        // Subscriptions are queued in order: FTMS, then battery, then config
                        // service. The first descriptor write starts at once and the rest are
                        // chained from onDescriptorWrite.
                        setServiceNotification(ftmsService.getCharacteristics());
                    }
                    if (batteryService != null) {
                        setServiceNotification(batteryService.getCharacteristics());
                    }

                    if (qualaRioService != null) {
                        setServiceNotification(qualaRioService.getCharacteristics());
                        // If both FTMS and the config service exist, the listener is told about
                        // new capabilities twice.
                        listener.onSensorConnectionNewCapabilityDetected(sensor);
                    }
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             final BluetoothGattCharacteristic characteristic,
                                             int status) {
                Log.d(LOG_TAG, String.format("Characteristic %s read data %s",
                        characteristic.getUuid(), StringUtil.bytesToHexString(characteristic.getValue())));

                // Reads are issued only after the descriptor queue drains, and only for the
                // resistance range characteristic.
                if(UUID.fromString(FTMS_CHARACTERISTIC_RESISTANCE_LEVEL_RANGE_UUID).equals(characteristic.getUuid())) {
                    readDataOnCharacteristicResistanceLevelRange(characteristic);
                } else if(UUID.fromString(FTMS_CHARACTERISTIC_INDOOR_BIKE_DATA_UUID).equals(characteristic.getUuid())) {
                    readDataOnCharacteristicIndoorBikeData(characteristic);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                Log.d(LOG_TAG, String.format("Characteristic %s changed data %s",
                        characteristic.getUuid(), StringUtil.bytesToHexString(characteristic.getValue())));

                if (UUID.fromString(BATTERY_CHARACTERISTIC_LEVEL_UUID).equals(characteristic.getUuid())) {
                    readDataOnCharacteristicBattery(characteristic);
                } else if (UUID.fromString(FTMS_CHARACTERISTIC_RESISTANCE_LEVEL_RANGE_UUID).equals(characteristic.getUuid())) {
                    // Resistance range notifications are ignored; the range is taken only from the
                    // explicit read.
                    return;
                } else if (UUID.fromString(FTMS_CHARACTERISTIC_INDOOR_BIKE_DATA_UUID).equals(characteristic.getUuid())) {
                    // After each bike data packet, the 0x07 request is attempted until it succeeds
                    // once.
                    readDataOnCharacteristicIndoorBikeData(characteristic);
                    //write 07 to get distance
                    write07toGetDistance();
                } else if (UUID.fromString(FTMS_CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT_UUID).equals(characteristic.getUuid())) {
                    // Passes the control-point response bytes and the characteristic UUID to the
                    // command queue so it can match the pending request.
                    commands.dequeueCommandWithResponse(characteristic.getValue(), characteristic.getUuid().toString());
                } else if (UUID.fromString(FTMS_CHARACTERISTIC_FITNESS_MACHINE_STATUS_UUID).equals(characteristic.getUuid())) {
                    readDataOnCharacteristicFitnessMachineStatus(characteristic);
                }

                // Separate chain for the custom service; its UUIDs never equal the FTMS ones, so
                // at most one branch across both chains runs.
                if (UUID.fromString(JBCS_CONTROL_POINT_CHARACTERISTIC_UUID).equals(characteristic.getUuid())) {
                    commands.dequeueCommandWithResponse(characteristic.getValue(), characteristic.getUuid().toString());
                } else if (UUID.fromString(JBCS_STATUS_CHARACTERISTIC_UUID).equals(characteristic.getUuid())) {
                    updateListHRMScan(characteristic);
                }

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only logs; command completion comes from control-point notifications or
                // indications, not from this callback.
                final byte[] data = characteristic.getValue();
                Log.d(LOG_TAG, String.format("Result %s on characteristic %s with status %d",
                        StringUtil.bytesToHexString(data), characteristic.getUuid(), status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(LOG_TAG, "Callback: Wrote GATT Descriptor successfully: " + descriptor.getCharacteristic().getUuid().toString());
                } else {
                    Log.d(LOG_TAG, "Callback: Error writing GATT Descriptor: "+ status);
                }

                // The head is removed whatever the status, so one failed write does not stall the
                // remaining subscriptions.
                descriptorWriteQueue.remove();  //pop the item that we just finishing writing
                //if there is more to write, do it!
                if(descriptorWriteQueue.size() > 0) {
                    bluetoothGatt.writeDescriptor(descriptorWriteQueue.element());
                } else {
                    // The resistance read waits until every subscription is done because another
                    // GATT operation in flight would block it.
                    readResistanceLevelRange();
                }
            }
        };

    }

    private void readDataOnCharacteristicBattery(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Percentage decoding is left to FtmsPacketUtil; the value is only stored, and the
        // listener is not notified here.
        int batt = FtmsPacketUtil.getBattery(data);
        sensor.setBatteryPercentage(batt);
    }

    /**
     * Gives each connection a fresh command queue and restarts distance counting from zero.
     */
    private void initializeDataForConnected() {
        commands = new QueueCommand();
        distanceAccumulated = 0;
        distanceTraveled = 0;
    }

    /**
     * Result of the read started by readResistanceLevelRange; the bounds are stored on the sensor
     * without notifying the listener.
     */
    private void readDataOnCharacteristicResistanceLevelRange(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        int min = FtmsPacketUtil.getMinResistance(data);
        int max = FtmsPacketUtil.getMaxResistance(data);
        sensor.setMinResistance(min);
        sensor.setMaxResistance(max);
    }

    private void readDataOnCharacteristicIndoorBikeData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // The parsed packet is kept on the sensor and its fields are copied out; distance is
        // updated before the listener is notified, so the listener sees the new total.
        FtmsPacketUtil fmtpBLEPacketUtil = new FtmsPacketUtil(data);
        fmtpBLEPacketUtil.convertData();
        sensor.setFmtpBLEPacketUtil(fmtpBLEPacketUtil);
        sensor.setSpeedMetOnSecond(fmtpBLEPacketUtil.getSpeedMetOnSecond());
        sensor.setResistance(fmtpBLEPacketUtil.getTrainerResistance());
        sensor.setCadence(fmtpBLEPacketUtil.getCadence());
        sensor.setPower(fmtpBLEPacketUtil.getPower());
        sensor.setHeartRate(fmtpBLEPacketUtil.getHeartRate());

        updateAccumulatedDistance(fmtpBLEPacketUtil);
        listener.onSensorConnectionDataChanged(sensor);
    }

    private void readDataOnCharacteristicFitnessMachineStatus(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        // Status notifications are dropped when no calibration listener is registered.
        if(stateCalibrationListener == null) return;

        stateCalibrationListener.changeStateCalibration(data);
    }


    /**
     * Any drop in the raw value, or a previous value at or above 0xffffff, is treated as a
     * rollover. Example: previous 16777200, new 50, so 16777200 is added to the accumulated sum
     * and the reported distance is 16777250. Previous 100 and new 150 just report the accumulated
     * sum plus 150.
     */
    private void updateAccumulatedDistance(FtmsPacketUtil fmtpBLEPacketUtil) {
        int distTraveled = fmtpBLEPacketUtil.getDistanceMet();

        if (distTraveled < distanceTraveled || distanceTraveled >= 0xffffff) {
            //distanceTraveled has rolled over
            // add the value of distanceTraveled before the rollover
            distanceAccumulated += distanceTraveled;
        }
        // add the value of distanceTraveled after the rollover
        sensor.setDistanceMet(distanceAccumulated + distTraveled);

        // Stored after reporting so the next packet compares against this raw value.
        distanceTraveled = distTraveled;
    }

    /**
     * Each status notification is parsed into one heart-rate monitor entry, added or updated on
     * the sensor, and then the listener is notified.
     */
    private void updateListHRMScan(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        Log.d("hrm_status", StringUtil.bytesToHexString(data));

        ProtocolType protocolType = FtmsPacketUtil.getProtocolType(data);
        byte[] hrmAddress = FtmsPacketUtil.getHRMAddressInScanResult(data);
        String hrmType = FtmsPacketUtil.getHRMName(data);
        boolean isHRMConnected = FtmsPacketUtil.getConnectionStatus(data);

        HeartRateInSmartTrainer heartRate = new HeartRateInSmartTrainer(hrmAddress, hrmType, protocolType, isHRMConnected);
        sensor.addOrUpdateHRM(heartRate);

        listener.onSensorConnectionDataChanged(sensor);
    }

    /**
     * Each characteristic is tried for notify and then for indicate. One supporting both queues
     * two descriptor writes, and the indication value is written last.
     */
    private void setServiceNotification(List<BluetoothGattCharacteristic> characteristics) {
        if (characteristics == null) return;

        for (BluetoothGattCharacteristic characteristic : characteristics) {
            setCharacteristicNotification(characteristic);
            setCharacteristicIndication(characteristic);
        }
    }

    /**
     * Nothing is read when the FTMS service is absent; the value arrives in onCharacteristicRead.
     */
    private void readResistanceLevelRange() {
        BluetoothGattService ftmsService = getFTMSService();
        if (ftmsService == null) return;
        List<BluetoothGattCharacteristic> characteristicList = ftmsService.getCharacteristics();

        for (BluetoothGattCharacteristic characteristic : characteristicList) {
            if(UUID.fromString(FTMS_CHARACTERISTIC_RESISTANCE_LEVEL_RANGE_UUID).equals(characteristic.getUuid())) {
                readCharacteristic(characteristic);
            }
        }
    }

    /**
     * Non-readable characteristics are logged and skipped. Otherwise the result comes back through
     * onCharacteristicRead.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isCharacteristicReadable(characteristic)) {
            Log.e(LOG_TAG, "Characteristic " + characteristic.getUuid().toString() + " cannot read");
            return;
        }

        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Local enable happens even when the characteristic has no configuration descriptor; only the
     * remote descriptor write is skipped then.
     */
    private void setCharacteristicIndication(BluetoothGattCharacteristic characteristic) {
        if (!isCharacteristicIndictable(characteristic)) {
            Log.e(LOG_TAG, "Characteristic " + characteristic.getUuid().toString() + " cannot indicate");
            return;
        }

        if (bluetoothGatt != null) {
            //Enable local notifications for this characteristic
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            //Enable remote indications
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(FTMS_CHARACTERISTIC_CONFIG));
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                descriptorWriteQueue.add(descriptor);
                // A size of one means the queue was empty before this add, so nothing is in flight
                // and this write starts now; otherwise onDescriptorWrite starts it later.
                if(descriptorWriteQueue.size() == 1) {
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }

        }
    }

    /**
     * Same flow as setCharacteristicIndication but writes the notification value to the
     * descriptor.
     */
    private void setCharacteristicNotification (BluetoothGattCharacteristic characteristic) {
        if (!isCharacteristicNotifiable(characteristic)) {
            Log.e(LOG_TAG, String.format("Characteristic %s cannot notify", characteristic.getUuid().toString()));
            return;
        }

        Log.d(LOG_TAG, String.format("Characteristic %s setup to notify", characteristic.getUuid().toString()));
        if (bluetoothGatt != null) {
            //Enable local notifications for this characteristic
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
            //Enabled remote notifications
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(FTMS_CHARACTERISTIC_CONFIG));
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                descriptorWriteQueue.add(descriptor);
                if(descriptorWriteQueue.size() == 1) {
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }

        }
    }

    /**
     * Sends the single byte 0x07 through the two-step control-point path. onError does nothing, so
     * the request is sent again on the next bike data packet.
     */
    private void write07toGetDistance() {
        if(isWrote07) return;

        byte[] requestPacket = new byte[1];
        requestPacket[0] = (byte) 0x07;

        writeOnFTMSControlPointCharacteristic(requestPacket, new BleRequestFinishReceiver() {
            @Override
            public void onSuccess(byte[] response) {
                isWrote07 = true;
            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Only requests the disconnect; cleanup and close happen when the DISCONNECTED state arrives.
     */
    public void disconnect() {
        if (bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return;
        }

        bluetoothGatt.disconnect();
    }

    /**
     * Drops pending commands and subscriptions so a later connection starts with empty queues.
     */
    private void clearDataForDisconnected() {
        if(commands != null) {
            commands.clear();
            commands = null;
        }
        distanceAccumulated = 0;
        distanceTraveled = 0;
        descriptorWriteQueue.clear();
    }

    /**
     * Safe to call repeatedly; after the first call the null check returns early.
     */
    public void close() {
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    /**
     * The return value reflects only the first zero-byte write. The real request is sent from that
     * write's success callback, and if it cannot be sent the caller's onError runs.
     */
    public boolean writeOnFTMSControlPointCharacteristic(final byte[] requestPacket, final BleRequestFinishReceiver bleRequestFinishReceiver) {
        return writeFirstOnFTMSControlPointCharacteristic(new BleRequestFinishReceiver() {
            @Override
            public void onSuccess(byte[] response) {
                BluetoothGattService ftmsService = getFTMSService();
                BluetoothGattCharacteristic characteristic = null;
                if (ftmsService != null){
                    characteristic = ftmsService.getCharacteristic(UUID.fromString(FTMS_CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT_UUID));
                }
                if (!writeCharacteristic(requestPacket, characteristic, bleRequestFinishReceiver)) {
                    bleRequestFinishReceiver.onError();
                }
            }

            @Override
            public void onError() {
                bleRequestFinishReceiver.onError();
            }
        });
    }

    /**
     * No preliminary write here; false when the config service or its control point is missing.
     * The local named ftmsService holds the config service.
     */
    public boolean writeOnJBCSControlPointCharacteristic(final byte[] requestPacket, BleRequestFinishReceiver onFinishReceiver) {
        BluetoothGattService ftmsService = getQualaRioConfigurationService();

        BluetoothGattCharacteristic characteristic = null;
        if (ftmsService != null){
            characteristic = ftmsService.getCharacteristic(UUID.fromString(JBCS_CONTROL_POINT_CHARACTERISTIC_UUID));
        }
        if(characteristic == null) return false;

        return writeCharacteristic(requestPacket, characteristic, onFinishReceiver);
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding of status notifications.
     */
    public void listenerStateCalibration(FEControlFTMS.StateCalibrationListener stateCalibrationListener) {
        this.stateCalibrationListener = stateCalibrationListener;
    }

    /**
     * Depends on service discovery having run, and is false once closed.
     */
    public boolean hasService(String serviceUUID) {
        return bluetoothGatt != null && bluetoothGatt.getService(UUID.fromString(serviceUUID))  != null;
    }

    public boolean hasJBCSService() {
        return hasService(JBCS_SERVICE_UUID);
    }

    // Private Method


    private boolean writeFirstOnFTMSControlPointCharacteristic(BleRequestFinishReceiver bleRequestFinishReceiver) {
        // Sends a single zero byte to the FTMS control point. A missing service leaves
        // characteristic null, which writeCharacteristic rejects.
        BluetoothGattService ftmsService = getFTMSService();
        BluetoothGattCharacteristic characteristic = null;
        if(ftmsService != null) {
            characteristic = ftmsService.getCharacteristic(UUID.fromString(FTMS_CHARACTERISTIC_FITNESS_MACHINE_CONTROL_POINT_UUID));
        }

        final byte[] array = new byte[1];
        array[0] = 0;
        return writeCharacteristic(array, characteristic, bleRequestFinishReceiver);
    }

    /**
     * The order of checks is: open connection, writable characteristic, set value, send. The
     * request is queued only if the stack accepted the write. The receiver is not called on a
     * false return; callers decide.
     */
    private boolean writeCharacteristic(byte[] array, BluetoothGattCharacteristic characteristic, BleRequestFinishReceiver bleRequestFinishReceiver) {
        if (bluetoothGatt == null) {
            Log.w(LOG_TAG, "BluetoothAdapter not initialized");
            return false;
        }

        if (!isCharacteristicWritable(characteristic)) {
            Log.e(LOG_TAG, "Characteristic cannot write");
            return false;
        }

        Log.d(LOG_TAG, String.format("Write on characteristic %s value %s", characteristic.getUuid(), StringUtil.bytesToHexString(array)));
        characteristic.setValue(array);
        if (bluetoothGatt.writeCharacteristic(characteristic)) {
            // A disconnect may already have nulled the queue, so the write goes out but is
            // reported as failed.
            if(commands == null) return false;
            commands.queueCommand(array, characteristic.getUuid().toString(), bleRequestFinishReceiver);
            return true;
        }
        return false;
    }

    /**
     * Service lookups return null before discovery completes or after close.
     */
    private BluetoothGattService getFTMSService() {
        return (bluetoothGatt != null) ? bluetoothGatt.getService(UUID.fromString(FTMS_SERVICE_UUID)) : null;
    }

    private BluetoothGattService getBatteryService() {
        return (bluetoothGatt != null) ? bluetoothGatt.getService(UUID.fromString(BATTERY_SERVICE_UUID)) : null;
    }

    private BluetoothGattService getQualaRioConfigurationService() {
        return (bluetoothGatt != null) ? bluetoothGatt.getService(UUID.fromString(JBCS_SERVICE_UUID)) : null;
    }

    // Check characteristic
    private boolean isCharacteristicReadable(BluetoothGattCharacteristic characteristic) {
        // Property checks test one bitmask. Example: properties 0x28 (write 0x08 and indicate
        // 0x20) pass the writable and indicatable checks but fail readable (0x02) and notifiable
        // (0x10).
        if (characteristic == null) return false;

        int charaProp  = characteristic.getProperties();
        Log.d(LOG_TAG, "Characteristic " + characteristic.getUuid().toString() + " has properties "+ charaProp);
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Any of the three write kinds counts as writable.
     */
    private boolean isCharacteristicWritable(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;

        int charaProp  = characteristic.getProperties();

        if ((charaProp & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) > 0) {
            return true;
        }
        return false;
    }

    private boolean isCharacteristicNotifiable(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;

        int charaProp  = characteristic.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            return true;
        }
        return false;
    }
    private boolean isCharacteristicIndictable(BluetoothGattCharacteristic characteristic) {
        if (characteristic == null) return false;

        int charaProp  = characteristic.getProperties();

        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            return true;
        }
        return false;
    }

}
