// Stand-in for Play services' GoogleSignInResult: a sign-in succeeded when it has an account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
    private final GoogleSignInAccount mSignInAccount;

    public GoogleSignInResult(GoogleSignInAccount signInAccount) {
        mSignInAccount = signInAccount;
    }

    public boolean isSuccess() {
        // Success here means only that an account was given; Play services reads the result's
        // Status instead.
        return mSignInAccount != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return mSignInAccount;
    }
}
