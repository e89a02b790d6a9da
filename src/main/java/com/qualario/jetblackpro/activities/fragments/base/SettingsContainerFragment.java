/*
 * Hosts the settings tab as a child fragment stack. The first SettingsFragment is placed on first
 * creation, and activity results that reach the container are passed on to whichever child
 * currently fills it.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.settings.SettingsFragment;

/**
 * Container for the settings tab; settings pages open in its child stack.
 */
public class SettingsContainerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the child manager restores its own stack, so the root page is added
        // only when the container is empty.
        if (null == getChildFragmentManager().findFragmentById(R.id.container_framelayout)) {
            replaceFragment(new SettingsFragment(), false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // With an empty container, findFragmentById returns null; the catch logs that instead
            // of crashing.
            getChildFragmentManager().findFragmentById(R.id.container_framelayout).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
