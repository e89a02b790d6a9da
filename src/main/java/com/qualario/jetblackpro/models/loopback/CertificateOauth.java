/*
 * Request body for provider login: a provider type plus that provider's token, serialized under
 * the name access_token.
 */
package com.qualario.jetblackpro.models.loopback;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateOauth {
    @Expose
    private String type;

    @Expose
    @SerializedName("access_token")
    private String accessToken;

    public CertificateOauth(String type, String token) {
        this.type = type;
        this.accessToken = token;
    }
}
