/*
 * Jackson fills this from the token endpoint's JSON through its fields directly, because field
 * visibility is ANY. Keys not declared here are ignored rather than failing the parse.
 */
package com.elrovel.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Token endpoint answer. expires_in arrives as a number and is kept as text.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthTokenResponse {
    @JsonProperty("access_token")
    private String accessToken;
    /**
     * A JSON number such as 3600 is coerced by Jackson into the string "3600".
     */
    @JsonProperty("expires_in")
    private String expiresIn;
    @JsonProperty("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
