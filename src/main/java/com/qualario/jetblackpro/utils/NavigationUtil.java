package com.qualario.jetblackpro.utils;

import android.app.Activity;
import android.os.Bundle;

import com.qualario.jetblackpro.activities.SignUpActivity;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

/**
 * Navigation utilities.
 */
public class NavigationUtil {

    /**
    * Opens the sign-up screen in edit state to complete the customer profile.
    *
    * @param activity the activity which call this method
    */
    public static void makeFullCustomerProfile(Activity activity) {
        // SignUpActivity reads the "edit_state" flag. Without it, the screen would open as a fresh
        // sign-up instead of editing the existing profile.
        Bundle bundle = new Bundle();
        bundle.putBoolean("edit_state", true);
        // The bundle goes to the started activity as extras. The caller's activity is only used as
        // the launch context.
        LaunchIntent.start(activity, SignUpActivity.class, bundle);
    }
}
