/*
 * Builds its only view in code: a bare FrameLayout that WorkoutGraphChart attaches itself to, with
 * the ride's title in the action bar and Up finishing the screen.
 */
package com.qualario.jetblackpro.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.graph.WorkoutGraphChart;
import com.qualario.jetblackpro.models.HistoryModel;
import com.qualario.jetblackpro.uploadsession.WorkoutFileHandler;

/**
 * The whole workout of one ride (extra "id_history") as a line chart of power, cadence, speed and
 * heart rate, read from the ride's workout file.
 */
public class WorkoutGraphActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout graphLayout = new FrameLayout(this);
        setContentView(graphLayout);
        // A missing extra falls back to id 0.
        HistoryModel history = HistoryModel.get(getIntent().getIntExtra("id_history", 0));
        getActionBar().setTitle(history.getTitle());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The workout file is parsed by WorkoutFileHandler and its data handed straight to the
        // chart.
        new WorkoutGraphChart(this, WorkoutFileHandler.init(history.getWorkoutFile()).data).attachToViewGroup(graphLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
