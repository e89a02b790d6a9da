/*
 * Base for the app's fragments. It supplies empty click and back-press handlers and configures the
 * framework ActionBar once the activity exists, using the isShowActionBar and getTitle hooks and
 * the parent's child back stack to decide the up button. Between onResume and onPause it registers
 * itself as a back-press listener on a MainBaseActionBarActivity host. It also offers helpers that
 * replace, pop or finish fragments, working on the child fragment manager for nested content and
 * on the parent or activity for itself.
 */
package com.qualario.jetblackpro.activities.fragments.base;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.base.BaseActionBarActivity;
import com.qualario.jetblackpro.activities.base.MainBaseActionBarActivity;
import com.qualario.jetblackpro.utils.Log;
import com.qualario.jetblackpro.utils.hardware.KeyboardUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class BaseFragment extends Fragment implements View.OnClickListener, MainBaseActionBarActivity.OnBackPressedListener {

    /**
     * Captured in onCreate; finishFragment pops this manager when the fragment is nested.
     */
    private FragmentManager mFragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For a child fragment this is the parent's child manager, and for a top-level fragment it
        // is the activity's manager.
        mFragmentManager = getFragmentManager();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // This is the framework ActionBar; when getActionBar returns null the whole setup is
        // skipped.
        ActionBar actionBar = getActivity().getActionBar();
        if (actionBar != null) {
            disableShowHideAnimation(actionBar);
            // The up arrow is hidden for top-level fragments and for a child whose parent's child
            // back stack is empty.
            actionBar.setDisplayHomeAsUpEnabled(!isTopAtParentFragmentStack());
            if (isShowActionBar()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
            String title = getTitle();
            if (title != null) {
                actionBar.setTitle(title);
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Uses reflection. It first calls a declared setShowHideAnimationEnabled method, and if that
     * fails it reaches the wrapped mActionBar field and sets its animation fields directly. If
     * both fail, the stack trace is printed and the action bar keeps animating.
     */
    private static void disableShowHideAnimation(ActionBar actionBar) {
        try {
            /* Tell the ActionBar we don't want the animation. */
            final Method setShowHideAnimationEnabledMethod = actionBar.getClass().getDeclaredMethod(
                    "setShowHideAnimationEnabled", boolean.class);
            setShowHideAnimationEnabledMethod.invoke(actionBar, false);
        } catch (Exception e) {
            try {
                /* Get the actual ActionBar instance from the shim. */
                final Field mActionBarField = actionBar.getClass().getSuperclass()
                        .getDeclaredField("mActionBar");
                mActionBarField.setAccessible(true);
                final Object impl = mActionBarField.get(actionBar);

                /*
                 * Tell the ActionBar we don't want the animation and set null for
                 * the current animation in progress
                 */
                final Field mShowHideAnimationEnabledField = impl.getClass().getDeclaredField(
                        "mShowHideAnimationEnabled");
                mShowHideAnimationEnabledField.setAccessible(true);
                mShowHideAnimationEnabledField.set(impl, false);

                final Field mCurrentShowAnimField = impl.getClass().getDeclaredField("mCurrentShowAnim");
                mCurrentShowAnimField.setAccessible(true);
                mCurrentShowAnimField.set(impl, null);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so only resumed fragments receive back presses.
        if (getActivity() instanceof MainBaseActionBarActivity) {
            ((MainBaseActionBarActivity) getActivity()).addBackPressedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MainBaseActionBarActivity) {
            ((MainBaseActionBarActivity) getActivity()).removeBackPressedListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    /**
     * executePendingTransactions runs the replace right away, so the new fragment is attached when
     * this method returns. commit throws IllegalStateException if the state was already saved.
     */
    public void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack, String tag) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        getChildFragmentManager().executePendingTransactions();
    }

    public void replaceFragment(Fragment fragment, int containerId, boolean addToBackStack) {
        replaceFragment(fragment, containerId, addToBackStack, null);
    }

    public void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // The default container R.id.container_framelayout must exist in this fragment's own view.
        replaceFragment(fragment, R.id.container_framelayout, addToBackStack, null);
    }

    /**
     * The new fragment goes into the parent fragment's container, or into the activity's content,
     * and replaces this fragment's place.
     */
    public void selfReplaceFragment(Fragment fragment, boolean addToBackStack) {
        if (getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) this.getParentFragment()).replaceFragment(fragment, addToBackStack);
        } else if (getActivity() instanceof BaseActionBarActivity) {
            ((BaseActionBarActivity) (getActivity())).switchContent(fragment, addToBackStack);
        } else {
            Log.e("There is problem with parent activity or parent fragment");
        }
    }

    /**
     * Returns whether there was an entry to pop; popBackStack itself runs asynchronously.
     */
    public boolean popFragment() {
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }
    }

    public void finishFragment() {
        if (getActivity() != null) {
            KeyboardUtil.hideSoftKeyboard(getActivity());
        }

        // A nested fragment pops the manager that holds it. A top-level fragment pops the
        // activity's back stack, or finishes the activity when that stack is empty.
        if (getParentFragment() != null) {

            mFragmentManager.popBackStack();

        } else if (getActivity() != null) {
            FragmentManager activityFragmentManager = getActivity().getSupportFragmentManager();
            if (activityFragmentManager.getBackStackEntryCount() > 0) {
                activityFragmentManager.popBackStack();
            } else {
                getActivity().finish();
            }
        }

    }

    /**
     * This method wraps activity's method of the same name and
     * checks if host activity is not null and only then runs action on UI Thread.
     *
     * @param action Runnable, that will be executed on UI Thread, shouldn't be null
     */
    protected void runOnUIThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }

    /**
     * True only for a child fragment whose parent's child back stack is empty.
     */
    private boolean isTopAtParentFragmentStack() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment == null) {
            return false;
        } else if (parentFragment.getChildFragmentManager().getBackStackEntryCount() == 0) {
            return true;
        } else {
            return false;
        }
    }

    protected void initViews(View view) {

    }

    protected void initModels(Bundle savedInstanceState) {

    }


    @Override
    public void onClick(View v) {
    }

    /**
     * Hook for subclasses; returning false hides the ActionBar in onActivityCreated.
     */
    protected boolean isShowActionBar() {
        return true;
    }


    /**
     * Hook for subclasses; null leaves the ActionBar title unchanged.
     */
    protected String getTitle() {
        return null;
    }
}
