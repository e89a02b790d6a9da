/*
 * Base class for every sensor the app lists, whichever connector found it. Subclasses supply the
 * identity through name, protocol, sensor type, sameSensor and cloneConnectionInfo. This class
 * holds the shared connection state, saved flag, battery data and latest readings. Each reading
 * has a paired has-flag that its setter sets and nothing here clears, so a value of 0 from a
 * sensor counts as present while a reading never set does not. toString(int) and the display
 * helpers read only through the getters and has-methods, so subclass overrides of those change
 * what is shown.
 */
package com.qualario.jetblackpro.utils.sensor.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.utils.Units;
import com.ralrevio.connector.HardwareConnectorTypes;
import com.ralrevio.connector.capabilities.Battery;

import java.util.ArrayList;
import java.util.List;

/**
 * A sensor as the app sees it, whatever connector found it: its connection state, whether it is
 * saved, and the latest readings. A reading counts as present once its setter has been called.
 */
public abstract class SensorModel {

    /**
     * isConnected and isConnecting are both false in DISCONNECTING and in DISCONNECTED.
     */
    public enum ConnectState {
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        DISCONNECTED
    }

    /**
     * Every new model, clones included, starts DISCONNECTED, because cloneConnectionInfo does not
     * copy this state.
     */
    private ConnectState connectState = ConnectState.DISCONNECTED;
    private boolean saved;

    private int heartRate;
    private boolean hasHeartRate;
    private int cadence;
    private boolean hasCadence;
    private int power;
    private boolean hasPower;
    private float speedMetOnSecond;
    private boolean hasSpeed;
    private long distanceMet;
    private boolean hasDistance;
    private int resistance;
    private int lastResistanceSent;

    /**
     * This stays null until the sensor reports a level, and getBatteryDrawable then falls back to
     * the percentage.
     */
    private Battery.BatteryLevel batteryLevel;
    /**
     * -1 until the sensor reports a percentage.
     */
    private int batteryPercentage = -1;

    public abstract String getName();

    public abstract ProtocolType getProtocolType();

    public abstract HardwareConnectorTypes.SensorType getSensorType();

    /**
     * True when both models stand for the same physical sensor. A null argument gives false.
     */
    public abstract boolean sameSensor(SensorModel sensorModel);

    /**
     * A new model for the same sensor carrying only its identity and saved flag, no state or data.
     */
    public abstract SensorModel cloneConnectionInfo();

    public boolean isAntFitnessSensor() {
        return false;
    }

    public boolean isBleFitnessSensor() {
        return false;
    }

    public boolean isFitnessSensor() {
        // Subclasses usually override the two specific checks; BleSensorModel overrides this
        // method directly instead.
        return isAntFitnessSensor() || isBleFitnessSensor();
    }

    public void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    public boolean isConnected() {
        return connectState == ConnectState.CONNECTED;
    }

    public boolean isConnecting() {
        return connectState == ConnectState.CONNECTING;
    }

    public String getConnectStateString(Context context) {
        switch (connectState) {
            case CONNECTED:
                return context.getString(R.string.connected);
            case CONNECTING:
                return context.getString(R.string.connecting);
            case DISCONNECTING:
                return context.getString(R.string.disconnecting);
            default:
                // The default branch also covers DISCONNECTED.
                return context.getString(R.string.disconnected);
        }
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public String getProtocolTypeString() {
        // Any protocol other than ANT is labelled Bluetooth.
        return AppApplication.get().getString(getProtocolType() == ProtocolType.ANT ? R.string.ant : R.string.bluetooth);
    }

    public String getSensorTypeString() {
        HardwareConnectorTypes.SensorType sensorType = getSensorType();
        // The label stays unknown for a null sensor type and for any connector type not listed
        // below.
        int resId = R.string.unknown;
        if (sensorType != null) {
            switch (sensorType) {
                case FITNESS_EQUIP:
                    resId = R.string.smart_trainer;
                    break;
                case HEARTRATE:
                    resId = R.string.heart_rate;
                    break;
                case BIKE_POWER:
                    resId = R.string.power;
                    break;
                case BIKE_SPEED:
                    resId = R.string.graph_speed_title;
                    break;
                case BIKE_CADENCE:
                    resId = R.string.graph_cadence_title;
                    break;
                case BIKE_SPEED_CADENCE:
                    resId = R.string.speed_cadence;
                    break;
                default:
                    break;
            }
        }
        return AppApplication.get().getString(resId);
    }

    public void setBatteryLevel(Battery.BatteryLevel batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public void setBatteryPercentage(int batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }

    /**
     * The percentage, e.g. "80%", or empty when the sensor reports none.
     */
    public String getBatteryString() {
        // 0 is a real reading and shows as "0%"; only a negative value hides it.
        return batteryPercentage >= 0 ? batteryPercentage + "%" : "";
    }

    /**
     * Icon for the reported level; without a level it is taken from the percentage (up to 10 %
     * critical, up to 25 % low). Null when neither is known.
     */
    public Drawable getBatteryDrawable(Context context) {
        // An explicit level wins over the percentage; e.g. with level GOOD and 5 %, the good icon
        // is shown.
        Battery.BatteryLevel level = batteryLevel;
        if (level == null && batteryPercentage >= 0) {
            // E.g. 10 gives CRITICAL, 11 through 25 give LOW, and 26 gives GOOD.
            level = batteryPercentage <= 10 ? Battery.BatteryLevel.CRITICAL
                    : batteryPercentage <= 25 ? Battery.BatteryLevel.LOW : Battery.BatteryLevel.GOOD;
        }
        if (level == null) {
            return null;
        }
        switch (level) {
            case GOOD:
                return context.getResources().getDrawable(R.drawable.ic_battery_good);
            case LOW:
                return context.getResources().getDrawable(R.drawable.ic_battery_low);
            case CRITICAL:
                return context.getResources().getDrawable(R.drawable.ic_battery_critical);
            default:
                // Any other level from the connector gives no icon.
                return null;
        }
    }

    public boolean hasHeartRate() {
        return hasHeartRate;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
        // The flag is set even when the value is 0, and this class never resets it. After a sensor
        // stops sending, its last reading still counts as present. The same holds for cadence,
        // power, speed and distance.
        hasHeartRate = true;
    }

    public boolean hasCadence() {
        return hasCadence;
    }

    public int getCadence() {
        return cadence;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
        hasCadence = true;
    }

    public boolean hasPower() {
        return hasPower;
    }

    public int getPower() {
        return power;
    }

    public void setPower(int power) {
        this.power = power;
        hasPower = true;
    }

    public boolean hasSpeed() {
        return hasSpeed;
    }

    public float getSpeedMetOnSecond() {
        return speedMetOnSecond;
    }

    public void setSpeedMetOnSecond(float speedMetOnSecond) {
        this.speedMetOnSecond = speedMetOnSecond;
        hasSpeed = true;
    }

    public boolean hasDistance() {
        return hasDistance;
    }

    public long getDistanceMet() {
        return distanceMet;
    }

    public void setDistanceMet(long distanceMet) {
        this.distanceMet = distanceMet;
        hasDistance = true;
    }

    /**
     * Resistance level the trainer reports.
     */
    public void setResistance(int resistance) {
        this.resistance = resistance;
    }

    /**
     * Trainer resistance last commanded by the app.
     */
    public void setLastResistanceSent(int lastResistanceSent) {
        this.lastResistanceSent = lastResistanceSent;
    }

    /**
     * The readings present, in the given unit system (Units.IRCUnitMetric or IRCUnitImperial),
     * e.g. "120 bpm, 85 rpm, 32 Km/h, 210 W".
     */
    public String toString(int unit) {
        // Distance is left out, and the order is fixed: heart rate, cadence, speed, power.
        List<String> values = new ArrayList<>();
        if (hasHeartRate()) {
            values.add(getHeartRate() + " " + Units.unitTypeName(Units.IRCUnitTypeHeartRate, unit));
        }
        if (hasCadence()) {
            values.add(getCadence() + " " + Units.unitTypeName(Units.IRCUnitTypeCadence, unit));
        }
        if (hasSpeed()) {
            // The speed is converted from metres per second into the chosen unit, and the
            // formatted text is trimmed so no padding reaches the joined string.
            values.add(Units.formatOriginal(Units.convertSpeedFromMetOnSeconds(getSpeedMetOnSecond(), unit),
                    unit, Units.IRCUnitTypeSpeed).trim());
        }
        if (hasPower()) {
            values.add(getPower() + " " + Units.unitTypeName(Units.IRCUnitTypePower, unit));
        }
        // If no reading is present, the result is an empty string.
        return TextUtils.join(", ", values);
    }
}
