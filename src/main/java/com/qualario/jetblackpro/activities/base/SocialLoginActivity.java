/*
 * Signs a user in with Facebook or Google and sends the provider's token to the backend through
 * Customer. After that it either shows a prompt to complete the profile or opens TourActivity.
 * initModels creates the Facebook CallbackManager and an auto-managed GoogleApiClient. initViews
 * then registers the Facebook callback with that manager, so initModels must run first. The
 * visible buttons go through onClick, and both providers return their results through
 * onActivityResult. The Google button is shown when the client connects and hidden when the
 * connection is suspended or fails. The profile prompt is an AlertDialogFragment, and its buttons
 * are recognised by tag in onPositiveClick and onNegativeClick.
 */
package com.qualario.jetblackpro.activities.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.qualario.jetblackpro.AppApplication;
import com.qualario.jetblackpro.R;
import com.qualario.jetblackpro.activities.SignUpActivity;
import com.qualario.jetblackpro.activities.TourActivity;
import com.qualario.jetblackpro.dialogs.AlertDialogFragment;
import com.qualario.jetblackpro.listeners.AlertListener;
import com.qualario.jetblackpro.models.loopback.Customer;
import com.qualario.jetblackpro.rest.errorHandle.ErrorHandledCallback;
import com.qualario.jetblackpro.utils.ToastUtil;
import com.qualario.jetblackpro.utils.intent.LaunchIntent;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Response;

public class SocialLoginActivity extends BaseActionBarActivity
        implements GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, AlertListener {

    /**
     * Serves as both the fragment tag and the dialog tag passed to AlertDialogFragment; the click
     * handlers compare against it so they react only to this dialog.
     */
    private static final String REQUIRE_UPDATE_PROFILE_DIALOG_TAG = "require_update_profile";

    /**
     * Marks the Google sign-in result in onActivityResult; any other request code is forwarded to
     * the Facebook callback manager.
     */
    private static final int GOOGLE_SIGN_IN = 9001;

    /**
     * Created in initModels and registered with mFbLoginBtn in initViews; Facebook login results
     * only reach fbLoginCallback through it.
     */
    private CallbackManager mCallbackManager;

    /**
     * Auto-managed by the activity; its connection callbacks decide whether the Google button is
     * visible.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * The SDK button that actually runs the Facebook login; the visible facebook_login_btn only
     * triggers it through performClick.
     */
    private LoginButton mFbLoginBtn;
    private View mGoogleLoginBtn;

    @Override
    protected void initModels() {
        initFacebookSdk();
        initGoogleSdk();
    }

    private void initFacebookSdk() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    private void initGoogleSdk() {
        // Requests email and an ID token; the ID token is what loginGoogleSuccess sends to the
        // backend.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_GOOGLE_SERVER_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // enableAutoManage ties the connection to this activity's lifecycle; unresolvable
        // connection errors arrive in onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this /* FragmentActivity */, this /* OnConnectionFailedListener */)
                .addConnectionCallbacks(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    @Override
    protected void initViews() {
        findViewById(R.id.facebook_login_btn).setOnClickListener(this);

        mGoogleLoginBtn = findViewById(R.id.google_login_btn);
        mGoogleLoginBtn.setOnClickListener(this);

        // The real login button delivers its outcome to fbLoginCallback via mCallbackManager, so
        // mCallbackManager must already exist here.
        mFbLoginBtn = (LoginButton) findViewById(R.id.facebook_login_btn_real);
        mFbLoginBtn.registerCallback(mCallbackManager, fbLoginCallback);

        // Read permissions must be set before any login starts; this requests public_profile and
        // email.
        requireFbReadPermissions();
    }

    private void requireFbReadPermissions() {
        mFbLoginBtn.setReadPermissions(Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_login_btn: {
                loginFacebook();
                break;
            }
            case R.id.google_login_btn: {
                loginGoogle();
                break;
            }
            default:
                // Views not handled here fall through to the base class.
                super.onClick(v);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Google results are parsed here; everything else is forwarded, otherwise fbLoginCallback
        // would never fire.
        if (requestCode == GOOGLE_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // Passing true means a failed or cancelled Google sign-in shows the login_failed
            // toast.
            handleGoogleSignInResult(result, true);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loginFacebook() {
        // Any existing Facebook session is cleared first, so the hidden button's click starts a
        // new login instead of acting on the current session.
        if (isLoggedIn()) {
            LoginManager.getInstance().logOut();
        }

        mFbLoginBtn.performClick();
    }

    private boolean isLoggedIn() {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A token with an empty permission set counts as logged out.
        return accessToken != null && !accessToken.getPermissions().isEmpty();
    }

    private void loginFacebookSuccess(LoginResult result) {
        // Sends the Facebook access token string to the backend; on success the returned Customer
        // goes to checkUpdateProfile as a first login.
        Customer.loginFb(result.getAccessToken().getToken(), new ErrorHandledCallback<Customer>() {
            @Override
            public void onSuccess(Call<Customer> call, Response<Customer> response) {
                Customer customer = response.body();
                checkUpdateProfile(customer, true);
            }
        });
    }

    /**
     * Raw-typed callback created when the field is initialised, so it exists before initViews
     * registers it.
     */
    private FacebookCallback fbLoginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            loginFacebookSuccess(loginResult);
        }

        @Override
        public void onCancel() {
            loginFacebookCancelled();
        }

        @Override
        public void onError(FacebookException error) {
            loginFacebookError(error);
        }
    };

    private void loginFacebookError(FacebookException error) {
        ToastUtil.show("Login facebook error " + error.getMessage());
    }

    private void loginFacebookCancelled() {
        ToastUtil.show("User cancelled");
    }

    private void loginGoogle() {
        // The loading dialog stays up until revokeAccess reports back.
        showLoadingDialog("Google Sign-in", "Waiting for initialize...");
        // revoke previous access first
        Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // The sign-in intent is started whatever Status the revoke returned, so a
                        // failed revoke still continues to sign-in.
                        removeLoadingDialog();

                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);

                        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                    }
                });
    }

    private void loginGoogleSuccess(GoogleSignInResult result) {
        // Sends the account's ID token to the backend and follows the same success path as
        // Facebook.
        Customer.loginGoogle(result.getSignInAccount().getIdToken(), new ErrorHandledCallback<Customer>() {
            @Override
            public void onSuccess(Call<Customer> call, Response<Customer> response) {
                Customer customer = response.body();
                checkUpdateProfile(customer, true);
            }
        });
    }

    private void loginGoogleError() {
        ToastUtil.show(R.string.login_failed);
    }

    /**
     * showErrors only controls the toast on failure; the single caller passes true.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result, boolean showErrors) {
        if (result.isSuccess()) {
            loginGoogleSuccess(result);
        } else {
            if (showErrors) {
                loginGoogleError();
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The Google button becomes visible only once the client has connected.
        mGoogleLoginBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        ToastUtil.show(R.string.cannot_connect_to_google_play_service);
        if (mGoogleLoginBtn != null) {
            mGoogleLoginBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        ToastUtil.show(connectionResult.getErrorMessage());
        if (mGoogleLoginBtn != null) {
            mGoogleLoginBtn.setVisibility(View.GONE);
        }
    }

    protected void checkUpdateProfile(Customer customer, boolean firstLogin) {
        // Both login paths pass true, so in practice the customer's asked flag decides between the
        // prompt and going straight to the tour.
        if (firstLogin && !customer.isAskedUpdateProfile()) {
            requireUpdateProfile(customer);
        } else {
            // go to main screen directly
            TourActivity.startAfterLogin(this);
        }
    }

    private void goToOtherScreen(Class otherActClazz, Bundle bundle) {
        // Finishes this activity after launching, so going back does not return to the login
        // screen.
        LaunchIntent.start(this, otherActClazz, bundle);
        finish();
    }

    private void goToOtherScreen(Class otherActClazz) {
        LaunchIntent.start(this, otherActClazz, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    private void requireUpdateProfile(Customer customer) {
        // check if required profile is complete or not
        if (customer.hasFullProfile().size() == 0) {
            TourActivity.startAfterLogin(this);
            return;
        }

        String title = AppApplication.get().getString(R.string.app_name);
        String message = AppApplication.get().getString(R.string.require_complete_profile);

        String cancelTitle = AppApplication.get().getString(R.string.skip);
        String proceedTitle = AppApplication.get().getString(R.string.update_profile);

        // Proceed maps to update profile and cancel to skip; the choice comes back through
        // onPositiveClick or onNegativeClick with this tag.
        AlertDialogFragment.newInstance(title, message, proceedTitle, cancelTitle,
                REQUIRE_UPDATE_PROFILE_DIALOG_TAG)
                .show(getSupportFragmentManager(), REQUIRE_UPDATE_PROFILE_DIALOG_TAG);
    }

    public void onPositiveClick(Dialog dialog, String dialogTag) {
        if (REQUIRE_UPDATE_PROFILE_DIALOG_TAG.equals(dialogTag)) {
            updateProfile();
        }
    }

    private void updateProfile() {
        Customer customer = Customer.getCurrentUser();
        // With no current user nothing is marked, but navigation to sign-up still happens.
        if (customer != null) {
            customer.askedUpdateProfile();
        }

        // go to customer sign up
        Bundle bundle = new Bundle();
        // SignUpActivity receives these two boolean extras.
        bundle.putBoolean("edit_state", true);
        bundle.putBoolean("from_login_state", true);
        // Uses the overload that also finishes this activity.
        goToOtherScreen(SignUpActivity.class, bundle);
    }

    public void onNegativeClick(Dialog dialog, String dialogTag) {
        if (REQUIRE_UPDATE_PROFILE_DIALOG_TAG.equals(dialogTag)) {
            skipUpdateProfile();
        }
    }

    private void skipUpdateProfile() {
        // mark current user was asked to update his profile
        Customer customer = Customer.getCurrentUser();
        // Same null handling as updateProfile; unlike that path, this one opens the tour without
        // finishing this activity.
        if (customer != null) {
            customer.askedUpdateProfile();
        }

        // then go to main screen directly
        TourActivity.startAfterLogin(this);
    }

}
