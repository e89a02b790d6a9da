/*
 * Hosts a FitnessFragment in its own container_framelayout through the child fragment manager,
 * adding it only the first time the activity is created for this instance. It also passes activity
 * results on to whichever child currently sits in that container.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.fragments.fitness.FitnessFragment;

public class FitnessContainerFragment extends BaseFragment {

    /**
     * Stays true for the life of this instance, so recreated views do not add a second
     * FitnessFragment.
     */
    private boolean mIsViewInited;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_container, null);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!mIsViewInited) {
            mIsViewInited = true;
            replaceFragment(new FitnessFragment(), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Child fragments do not get these results automatically here. The catch also covers
            // the case where no child is in the container.
            getChildFragmentManager().findFragmentById(R.id.container_framelayout).onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews(View view) {

    }

    @Override
    protected void initModels(Bundle savedInstanceState) {

    }


    @Override
    public void onClick(View v) {

    }


}
