package com.qualario.jetblackpro.onlineservice.oauth2;

/**
 * Settings an OAuth2 provider supplies for authorisation, token exchange and revocation.
 */
public interface OAuth2Server {
    String getClientId();
    String getClientSecret();
    String getAuthUrl();
    String getTokenUrl();
    String getRevokeUrl();
    String getAuthExtra();
    /**
     * The state sent with getAuthExtra, which the redirect must bring back; null when none is sent.
     */
    String getState();
    String getName();
    String getRedirectUri();
}
