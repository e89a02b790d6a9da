/*
 * Rebuilds the app's screen stack when opened as the root of its task. It starts HomeTabActivity
 * in a new task with DfuActivity on top, passing this activity's extras along, so going back from
 * DfuActivity lands on HomeTabActivity. With other activities beneath it, it starts nothing, and
 * it always finishes itself.
 */
package com.qualario.jetblackpro.utils.sensor.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qualario.jetblackpro.activities.HomeTabActivity;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            final Intent intentHome = new Intent(this, HomeTabActivity.class);
            intentHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent dfuIntent = new Intent(this, DfuActivity.class);
            dfuIntent.putExtras(getIntent().getExtras());
            startActivities(new Intent[]{intentHome, dfuIntent});
        }
        finish();
    }
}
