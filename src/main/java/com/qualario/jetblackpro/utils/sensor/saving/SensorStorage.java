/*
 * Persists a list of sensor models as one JSON array string under a single SharedPreferences key,
 * and turns that text back into models. Every operation rereads the whole array through
 * readSensors and, when it changes anything, rewrites it whole through writeSensors, so the object
 * holds no state between calls. toJson and fromJson are the two halves of the entry format: an
 * entry holding the wahooParams key becomes a WahooSensorModel, and any other entry is read as an
 * ANT sensor. Saving and forgetting match models through sameSensor, and they change a model's
 * saved flag only after the write has been committed.
 */
package com.qualario.jetblackpro.utils.sensor.saving;

import android.content.Context;
import android.content.SharedPreferences;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.qualario.jetblackpro.utils.sensor.model.AntFitnessSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.AntSensorModel;
import com.qualario.jetblackpro.utils.sensor.model.SensorModel;
import com.qualario.jetblackpro.utils.sensor.model.WahooSensorModel;
import com.ralrevio.connector.conn.connections.params.ConnectionParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the saved sensors in SharedPreferences as a JSON array, in save order. Wahoo sensors are
 * stored through ConnectionParams.serialize(), ANT sensors as device type name, number and
 * display name. Enums are stored by name, never by ordinal. BLE scanner models cannot be saved.
 */
public class SensorStorage {

    private static final String PREFS_NAME = "SensorStorage";
    /**
     * The one preferences key that holds the whole array as text.
     */
    private static final String KEY_SENSORS = "sensors";
    /**
     * The keys of each entry object; renaming any of them makes entries already stored unreadable,
     * because fromJson would no longer find them.
     */
    private static final String KEY_WAHOO_PARAMS = "wahooParams";
    private static final String KEY_ANT_DEVICE_TYPE = "antDeviceType";
    private static final String KEY_ANT_DEVICE_NUMBER = "antDeviceNumber";
    private static final String KEY_ANT_DISPLAY_NAME = "antDisplayName";

    /**
     * Entries that can no longer be read (for example BLE ones while Bluetooth is missing) are
     * left out but stay stored.
     */
    public List<SensorModel> loadSensors(Context context) {
        List<SensorModel> sensors = new ArrayList<>();
        JSONArray stored = readSensors(context);
        for (int i = 0; i < stored.length(); i++) {
            // optJSONObject yields null for an element that is not an object, and fromJson then
            // returns null, so such an element is skipped instead of failing the whole load.
            SensorModel sensor = fromJson(stored.optJSONObject(i));
            if (sensor != null) {
                // Every model returned here is flagged as saved, since it came from storage.
                sensor.setSaved(true);
                sensors.add(sensor);
            }
        }
        return sensors;
    }

    /**
     * Refuses a sensor that cannot be stored or is already saved. On success the sensor is marked
     * saved.
     */
    public boolean saveSensor(Context context, SensorModel sensor) {
        // Serialising first means an unsupported model, for which toJson returns null, is refused
        // before storage is read at all.
        JSONObject json = toJson(sensor);
        if (json == null)
            return false;
        // The duplicate check runs against parsed models, so an unreadable entry can never block a
        // save; e.g. with two stored entries of which one matches by sameSensor, false is returned
        // and nothing is written.
        for (SensorModel savedSensor : loadSensors(context)) {
            if (savedSensor.sameSensor(sensor))
                return false;
        }
        // The raw array is read again, not rebuilt from the loaded models, so unreadable entries
        // are written back unchanged instead of being dropped.
        JSONArray stored = readSensors(context);
        stored.put(json);
        boolean success = writeSensors(context, stored);
        // The flag changes only after commit() reported success, so a failed write leaves the
        // model unsaved.
        if (success)
            sensor.setSaved(true);
        return success;
    }

    /**
     * Removes every stored entry of this sensor; false when none was stored.
     */
    public boolean forgetSensor(Context context, SensorModel sensor) {
        JSONArray stored = readSensors(context);
        JSONArray kept = new JSONArray();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject json = stored.optJSONObject(i);
            // An entry that cannot be parsed gives null and is kept, so forgetting never discards
            // unreadable entries.
            SensorModel savedSensor = fromJson(json);
            if (savedSensor == null || !savedSensor.sameSensor(sensor))
                kept.put(json);
        }
        // Equal lengths mean nothing matched; e.g. three stored entries with none matching are all
        // kept, nothing is written and false is returned. A failed write also returns false and
        // leaves the saved flag as it was.
        if (kept.length() == stored.length() || !writeSensors(context, kept))
            return false;
        sensor.setSaved(false);
        return true;
    }

    /**
     * A missing key falls back to the text of an empty array, and text that is not a JSON array
     * also gives an empty array, so callers always receive a non-null array; the next write then
     * replaces that text.
     */
    private JSONArray readSensors(Context context) {
        try {
            return new JSONArray(getPreferences(context).getString(KEY_SENSORS, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * commit() writes synchronously and returns whether it succeeded, and saveSensor and
     * forgetSensor use that result to decide the saved flag.
     */
    private boolean writeSensors(Context context, JSONArray sensors) {
        return getPreferences(context).edit().putString(KEY_SENSORS, sensors.toString()).commit();
    }

    private SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null for any model that is neither a WahooSensorModel nor an AntSensorModel, and for
     * a WahooSensorModel whose params serialise to null.
     */
    private JSONObject toJson(SensorModel sensor) {
        try {
            JSONObject json = new JSONObject();
            if (sensor instanceof WahooSensorModel) {
                String params = ((WahooSensorModel) sensor).getConnectionParams().serialize();
                if (params == null)
                    return null;
                json.put(KEY_WAHOO_PARAMS, params);
            } else if (sensor instanceof AntSensorModel) {
                AntSensorModel antSensor = (AntSensorModel) sensor;
                json.put(KEY_ANT_DEVICE_TYPE, antSensor.getAntSensorType().name());
                json.put(KEY_ANT_DEVICE_NUMBER, antSensor.getAntDeviceNumber());
                json.put(KEY_ANT_DISPLAY_NAME, antSensor.getName());
            } else {
                return null;
            }
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * ANT fitness equipment comes back as AntFitnessSensorModel, as discovery builds it.
     */
    private SensorModel fromJson(JSONObject json) {
        // Null arrives here when optJSONObject meets an element that is not an object.
        if (json == null)
            return null;
        // The presence of wahooParams alone selects the WahooSensorModel shape; if its params fail
        // to deserialise, the entry is treated as unreadable.
        if (json.has(KEY_WAHOO_PARAMS)) {
            ConnectionParams params = ConnectionParams.deserialize(json.optString(KEY_WAHOO_PARAMS));
            return params != null ? new WahooSensorModel(params) : null;
        }
        try {
            // A missing type or number key throws JSONException, and an unknown type name makes
            // valueOf throw IllegalArgumentException; either one makes the entry unreadable.
            DeviceType deviceType = DeviceType.valueOf(json.getString(KEY_ANT_DEVICE_TYPE));
            int deviceNumber = json.getInt(KEY_ANT_DEVICE_NUMBER);
            // The display name is optional: when the key is missing this gives null instead of
            // throwing.
            String displayName = json.optString(KEY_ANT_DISPLAY_NAME, null);
            return deviceType == DeviceType.FITNESS_EQUIPMENT
                    ? new AntFitnessSensorModel(deviceType, deviceNumber, displayName)
                    : new AntSensorModel(deviceType, deviceNumber, displayName);
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
