/*
 * Interface for Facebook sign-in state that an Activity drives through its create, start, stop,
 * save-state and activity-result callbacks, plus login and logout.
 */
package com.qualario.jetblackpro.socials.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public interface FacebookState {

    void onCreate(Bundle paramBundle);

    void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent);

    void onSaveInstanceState(Bundle paramBundle);

    void login(Activity activity);

    void logout();

    void onStart();

    void onStop();
}
