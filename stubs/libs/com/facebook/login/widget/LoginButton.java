// Stand-in for the Facebook SDK's LoginButton: a click completes a sign-in with a generated token holding the
// read permissions that were set, and hands the registered callback the result on the main thread.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginButton extends Button {
    private final Set<String> mReadPermissions = new HashSet<>();
    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> logIn());
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // callbackManager is ignored; the real button replies only through that manager's
        // onActivityResult.
        mCallback = callback;
    }

    public void setReadPermissions(List<String> permissions) {
        mReadPermissions.clear();
        mReadPermissions.addAll(permissions);
    }

    private void logIn() {
        // Each click signs in again; when already signed in, the real button offers log-out
        // instead.
        AccessToken accessToken = new AccessToken("fb-" + UUID.randomUUID(), new HashSet<>(mReadPermissions));
        AccessToken.setCurrentAccessToken(accessToken);
        if (mCallback != null) {
            FacebookCallback<LoginResult> callback = mCallback;
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(new LoginResult(accessToken)));
        }
    }
}
