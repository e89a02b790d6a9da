/*
 * Loads every TrainerModel into a TrainerAdapter list and saves the new selection whenever a row
 * is tapped. The action bar's up arrow closes the screen.
 */
package com.qualario.jetblackpro.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.adapters.TrainerAdapter;
import com.qualario.jetblackpro.models.TrainerModel;

/**
 * Lists the trainers; a tap makes that trainer the only selected one.
 */
public class SessionTrainerActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    private TrainerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the ride list layout, which supplies the list_view.
        setContentView(R.layout.fragment_ride_list);
        initViews();
    }

    @Override
    protected void initViews() {
        getActionBar().setTitle(R.string.choose_trainer);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        ListView listView = (ListView) findViewById(R.id.list_view);
        mAdapter = new TrainerAdapter(this, 0);
        mAdapter.addAll(TrainerModel.allObjects());
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TrainerModel selected = mAdapter.getItem(position);
        // Every tap rewrites and saves all trainers, so exactly one stays checked in storage. For
        // example, three trainers and a tap on row 1 give false, true, false, with three saves.
        // The identity comparison works because both the tapped item and the list come from the
        // same adapter.
        for (TrainerModel trainer : mAdapter.getList()) {
            trainer.setChecked(trainer == selected);
            trainer.save();
        }
        // Redraws the rows so the check marks follow the new selection.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in initViews; here it simply finishes the
        // screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
