/*
 * Tests the settings sensor list and the stored sensor list. The first test opens SensorFragment,
 * picks the only found sensor, and waits until the service has connected it and it has moved to
 * the saved list. It then forgets the sensor through the long-click dialog and checks that it is
 * back in the found list, gone from SensorStorage and no longer connected. The second test checks
 * that SensorStorage leaves out a stored internal sensor of heart-rate type.
 */
package com.qualario.jetblackpro.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.HostOneFragmentActivity;
import com.qualario.jetblackpro.utils.sensor.saving.SensorStorage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The sensor list of the settings.
 */
public class SensorListTest extends SensorTestBase {

    @Test
    public void foundSensorIsSavedThenForgotten() throws Exception {
        // The host activity is told which fragment to show by the fragment-name extra.
        Activity sensors = start(HostOneFragmentActivity.class, new Intent(app, HostOneFragmentActivity.class)
                .putExtra(HostOneFragmentActivity.EXTRA_FRAGMENT_NAME, "SensorFragment"));
        ListView found = sensors.findViewById(R.id.found_sensor_list);
        ListView saved = sensors.findViewById(R.id.saved_sensor_list);
        await(() -> found.getAdapter().getCount() == 1);
        // Picking the found sensor both connects and saves it.
        found.performItemClick(null, 0, 0);
        await(() -> service.getConnectedAntFitnessSensor() != null && saved.getAdapter().getCount() == 1);
        // A saved sensor leaves the found list, so that list drops from one to zero.
        assertEquals(0, found.getAdapter().getCount());

        // The long-click listener is called directly; it opens a confirmation dialog.
        saved.getOnItemLongClickListener().onItemLongClick(saved, null, 0, 0);
        // Pressing the positive button confirms the forget.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> saved.getAdapter().getCount() == 0 && found.getAdapter().getCount() == 1);
        // Forgetting also removes the sensor from SensorStorage, so a fresh load is empty.
        assertTrue(new SensorStorage().loadSensors(app).isEmpty());
        assertEquals(null, service.getConnectedAntFitnessSensor());
    }

    @Test
    public void storedInternalSensorOfAnotherTypeIsLeftOut() throws Exception {
        // The params are stored as a JSON string nested inside the outer object, not as an object.
        String params = new JSONObject().put("networkType", "INTERNAL").put("sensorType", "HEARTRATE").toString();
        String stored = new JSONArray().put(new JSONObject().put("wahooParams", params)).toString();
        // commit() writes at once, so the load on the next line sees the entry.
        app.getSharedPreferences("SensorStorage", Context.MODE_PRIVATE).edit().putString("sensors", stored).commit();
        // The entry still parses, but an internal sensor of this type is left out of the loaded
        // list.
        assertTrue(new SensorStorage().loadSensors(app).isEmpty());
    }
}
