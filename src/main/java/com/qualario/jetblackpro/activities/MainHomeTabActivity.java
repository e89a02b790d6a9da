/*
 * Builds a FragmentTabHost over the realtabcontent container, adds four tabs keyed by tag strings,
 * then opens the tab named in the intent. Each tab shows a container fragment that keeps its own
 * child stack. Back is offered to the current container first, so screens nested inside a tab
 * close one by one before the activity itself goes. The back-press listeners are notified only
 * when a pop happens.
 */
package com.qualario.jetblackpro.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.BaseFragment;
import com.qualario.jetblackpro.activities.fragments.base.FitnessContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.HistoryContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.HomeContainerFragment;
import com.qualario.jetblackpro.activities.fragments.base.SettingsContainerFragment;

import java.util.ArrayList;

/**
 * Main screen: Home, History, Fitness and Settings tabs, each a container fragment with its own
 * child stack. The "CURRENT_TAB" extra (e.g. "SETTINGS") picks the tab to open.
 */
public abstract class MainHomeTabActivity extends BaseActionBarActivity {

    public static final String EXTRA_CURRENT_TAB = "CURRENT_TAB";

    protected FragmentTabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home_tab);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // FragmentTabHost must be set up with its fragment manager and content id before any
        // addTab call.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        addTab("HOME", R.string.home, HomeContainerFragment.class);
        addTab("HISTORY", R.string.history, HistoryContainerFragment.class);
        addTab("FITNESS", R.string.fitness, FitnessContainerFragment.class);
        addTab("SETTINGS", R.string.settings, SettingsContainerFragment.class);

        String currentTab = getIntent().getStringExtra(EXTRA_CURRENT_TAB);
        if (currentTab != null) {
            // The extra must be one of the four tags added above, e.g. "SETTINGS"; without the
            // extra the first tab, HOME, stays current.
            mTabHost.setCurrentTabByTag(currentTab);
        }
    }

    private void addTab(String tag, int labelId, Class<? extends Fragment> containerClass) {
        // The null argument gives the container fragment no arguments bundle.
        mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(getString(labelId)), containerClass, null);
    }

    /**
     * Back first pops the child stack of the current tab; only an empty stack leaves the screen.
     */
    @Override
    public void onBackPressed() {
        // The fragment in realtabcontent is the container of the tab now shown.
        Fragment container = getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        if (container instanceof BaseFragment && ((BaseFragment) container).popFragment()) {
            // The pop runs later on the main thread, so the listeners still hear of the press first.
            for (OnBackPressedListener listener : new ArrayList<>(mBackPressListeners))
                listener.onBackPressed();
            return;
        }
        // Reached when the container is not a BaseFragment or popFragment returns false.
        super.onBackPressed();
    }
}
