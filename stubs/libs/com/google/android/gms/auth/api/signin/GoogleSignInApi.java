// Stand-in for Play services' GoogleSignInApi. The sign-in intent targets no activity: it already carries a
// completed sign-in (with an id token when the options asked for one), which getSignInResultFromIntent reads back
// from the intent returned to onActivityResult.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public class GoogleSignInApi {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    private static final String EXTRA_SIGNED_IN = "signed_in";
    private static final String EXTRA_ID_TOKEN = "id_token";

    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInOptions options = client.getApiOptions(Auth.GOOGLE_SIGN_IN_API);
        Intent intent = new Intent(ACTION_SIGN_IN).putExtra(EXTRA_SIGNED_IN, true);
        if (options != null && options.getServerClientId() != null) {
            intent.putExtra(EXTRA_ID_TOKEN, "google-" + UUID.randomUUID());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        boolean signedIn = data != null && data.getBooleanExtra(EXTRA_SIGNED_IN, false);
        return new GoogleSignInResult(signedIn ? new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN)) : null);
    }

    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        // Succeeds at once without using the client; the real call needs a connected client and
        // can fail.
        return new PendingResult<>(new Status(ConnectionResult.SUCCESS));
    }
}
