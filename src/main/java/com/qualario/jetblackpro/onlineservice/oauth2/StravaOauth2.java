package com.qualario.jetblackpro.onlineservice.oauth2;

import java.util.UUID;

/**
 * Strava endpoints; the revoke URL is empty and the name is null.
 */
public class StravaOauth2 implements OAuth2Server {
    /**
     * Not final, so it can be changed at runtime; every Strava URL is built on it.
     */
    public static String BASE_URL = "https://www.strava.com";

    /**
     * New and unpredictable for each instance, so for each authorisation request.
     */
    private final String state = UUID.randomUUID().toString();

    @Override
    public String getClientId() {
        return "YOUR_STRAVA_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return "YOUR_STRAVA_CLIENT_SECRET";
    }

    @Override
    public String getAuthUrl() {
        return BASE_URL + "/oauth/authorize";
    }

    @Override
    public String getTokenUrl() {
        return BASE_URL + "/oauth/token";
    }

    @Override
    public String getRevokeUrl() {
        return "";
    }

    @Override
    public String getAuthExtra() {
        // Extra query parameters added to the authorisation request: scope, state and approval
        // prompt.
        return "scope=activity:write,read&state=" + state + "&approval_prompt=auto";
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        // The redirect URI is shared with the TrainingPeaks provider, so both flows return through
        // the same scheme and path.
        return "jetblackapp://localhost/token_exchange";
    }
}
