/*
 * Static shortcuts that build an explicit intent for an activity class, optionally with extras or
 * flags, and start it from the given context.
 */
package com.qualario.jetblackpro.utils.intent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts an activity by class.
 */
public class LaunchIntent {

    public static void start(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass));
    }

    /**
     * The bundle becomes the extras of the started activity.
     */
    public static void start(Context context, Class<?> activityClass, Bundle extras) {
        context.startActivity(new Intent(context, activityClass).putExtras(extras));
    }

    public static void start(Context context, Class<?> activityClass, int flags) {
        // setFlags replaces any flags already on the intent. From a context that is not an
        // activity, the caller must include FLAG_ACTIVITY_NEW_TASK here.
        context.startActivity(new Intent(context, activityClass).setFlags(flags));
    }
}
