/*
 * Shows one fragment chosen by the simple class name in the launch intent: a SensorFragment, or a
 * WebBaseFragment built from the URL extra. Any other or missing name leaves the container empty.
 */
package com.qualario.jetblackpro.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.fragments.base.WebBaseFragment;
import com.qualario.jetblackpro.activities.fragments.settings.sensors.SensorFragment;

public class HostOneFragmentActivity extends BaseActionBarActivity {

    public static final String EXTRA_FRAGMENT_NAME = "extra_fragment_name";
    public static final String EXTRA_WEB_URL = "extra_web_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_one_fragment);

        Intent i = getIntent();
        String fragmentName = i.getStringExtra(EXTRA_FRAGMENT_NAME);
        // The constant's simple name is compared against the extra, so a null extra matches
        // neither branch.
        if (SensorFragment.class.getSimpleName().equals(fragmentName)) {
            Fragment fragment = new SensorFragment();
            switchContent(fragment);
        } else if (WebBaseFragment.class.getSimpleName().equals(fragmentName)) {
            String url = i.getStringExtra(EXTRA_WEB_URL);
            Fragment fragment = WebBaseFragment.newInstance(url);
            switchContent(fragment);
        }
    }
}
