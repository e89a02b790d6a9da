package com.qualario.jetblackpro.onlineservice.oauth2;

/**
 * TrainingPeaks endpoints; the revoke URL, extra parameters and name are null, unlike the empty
 * revoke URL from Strava.
 */
public class TrainingPeaksOAuth2 implements OAuth2Server {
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
        return "https://oauth.trainingpeaks.com/oauth/authorize";
    }

    @Override
    public String getTokenUrl() {
        return "https://oauth.trainingpeaks.com/oauth/token";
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
    public String getName() {
        return null;
    }

    @Override
    public String getRedirectUri() {
        return "jetblackapp://localhost/token_exchange";
    }
}
