/*
 * Hosts the home screen inside the shared container layout, adding a new MainHomeFragment through
 * replaceFragment when container_framelayout holds no fragment, and passing activity results on to
 * whichever child fragment sits in that slot.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.home.MainHomeFragment;

/**
 * Container for containing home fragments
 */
public class HomeContainerFragment extends BaseFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_container, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adding only when the slot is empty keeps a child that was restored after recreation and
        // avoids stacking a duplicate.
        if (null == getChildFragmentManager().findFragmentById(R.id.container_framelayout)) {
            replaceFragment(new MainHomeFragment(), false);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // An empty slot makes findFragmentById return null; the resulting exception is caught
            // and printed, so the result goes nowhere.
            getChildFragmentManager().findFragmentById(R.id.container_framelayout).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
