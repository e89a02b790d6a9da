package com.qualario.jetblackpro.onlineservice.oauth2;

/**
 * TrainingPeaks endpoints; the revoke URL, extra parameters, state and name are null, unlike the
 * empty revoke URL from Strava.
 */
public class TrainingPeaksOAuth2 implements OAuth2Server {
    /**
     * Not final, so they can be changed at runtime; the OAuth and the API host.
     */
    public static String OAUTH_URL = "https://oauth.trainingpeaks.com";
    public static String API_URL = "https://api.trainingpeaks.com";

    @Override
    public String getClientId() {
        return "YOUR_TRAININGPEAKS_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return "YOUR_TRAININGPEAKS_CLIENT_SECRET";
    }

    @Override
    public String getAuthUrl() {
        return OAUTH_URL + "/oauth/authorize";
    }

    @Override
    public String getTokenUrl() {
        return OAUTH_URL + "/oauth/token";
    }

    @Override
    public String getRevokeUrl() {
        return null;
    }

    @Override
    public String getAuthExtra() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        return "jetblackapp://localhost/token_exchange";
    }
}
