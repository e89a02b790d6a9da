/*
 * Hosts the history screen inside the shared container layout, adding a HistoryFragment built with
 * newInstance(6) through replaceFragment when container_framelayout holds no fragment, and passing
 * activity results on to whichever child fragment sits in that slot.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.session.HistoryFragment;

/**
 * Container for containing history
 */
public class HistoryContainerFragment extends BaseFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty check keeps a child that the child fragment manager restored after recreation,
        // instead of adding a second one.
        if (null == getChildFragmentManager().findFragmentById(R.id.container_framelayout)) {
            replaceFragment(HistoryFragment.newInstance(6), false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // When the slot is empty, findFragmentById returns null; the resulting
            // NullPointerException is caught and printed, and the result is dropped.
            getChildFragmentManager().findFragmentById(R.id.container_framelayout).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
