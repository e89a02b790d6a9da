// Stand-in for the Facebook SDK's AccessToken: a sign-in token with its granted permissions, and the current one.
package com.facebook;

import java.util.Set;

public class AccessToken {
    private static AccessToken sCurrentAccessToken;
    private final String mToken;
    private final Set<String> mPermissions;

    public AccessToken(String token, Set<String> permissions) {
        mToken = token;
        mPermissions = permissions;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        // Only a static field; the real SDK also caches the token and notifies trackers.
        sCurrentAccessToken = accessToken;
    }

    public String getToken() {
        return mToken;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
