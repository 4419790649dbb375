/*
 * Refreshes the OAuth access token with an OAuth refresh-token grant. The constructor captures the
 * client credentials and the stored refresh token, and getRequestBody posts them as a form to the
 * OAuth token URL. readAndConvertDataFromServer parses the JSON reply and stores the new token and
 * its expiry. It saves anything only when both values are non-empty, and in that case it also
 * clears the saved login credentials and marks the user as authenticated.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.OAuthTokenResponse;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefreshAccessTokenCommand extends Command
{

    public static final String ACTION = "action.REFRESH_ACCESS_TOKEN";
    private static final String URL_PARAM_GRANT_TYPE = "grant_type";
    private static final String URL_PARAM_REFRESH_TOKEN = "refresh_token";
    private static final String URL_PARAM_CLIENT_ID = "client_id";
    private static final String URL_PARAM_CLIENT_SECRET = "client_secret";
    private final String clientId;
    private final String clientSecret;
    private final String refreshToken;

    protected Logger LOG = LoggerFactory.getLogger(getClass());

    public RefreshAccessTokenCommand(Context context, Intent intent)
    {
        super(context, intent);
        clientSecret = ServerUrls.getOauthClientSecret();
        String storedClientId = Settings.getStoredOauthClientId(context);
        // A stored client id overrides the configured default only when it is non-empty, so a null
        // or "" stored id falls back to ServerUrls.getOauthClientId().
        clientId = TextUtils.isEmpty(storedClientId) ? ServerUrls.getOauthClientId() : storedClientId;
        refreshToken = Settings.getOauthRefreshToken(context);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        return new URL(ServerUrls.getUrlOauthToken());
    }

    @Override
    protected RequestBody getRequestBody()
    {
        // The form always carries four fields, and grant_type is fixed to the literal
        // "refresh_token".
        return new FormBody.Builder().add(URL_PARAM_GRANT_TYPE, "refresh_token").add(URL_PARAM_REFRESH_TOKEN, refreshToken).add(URL_PARAM_CLIENT_ID, clientId).add(URL_PARAM_CLIENT_SECRET, clientSecret).build();
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException, SQLException
    {
        ObjectMapper mapper = new ObjectMapper();
        OAuthTokenResponse tokenResponse = mapper.readValue(response.bytes(), OAuthTokenResponse.class);
        // A reply that parses but lacks either the access token or the expiry leaves every setting
        // untouched.
        if(tokenResponse != null && !TextUtils.isEmpty(tokenResponse.getAccessToken()) && !TextUtils.isEmpty(tokenResponse.getExpiresIn()))
        {
            Settings.setOauthAccessToken(context, tokenResponse.getAccessToken());
            Settings.setOauthTokenExpire(context, tokenResponse.getExpiresIn());
            // Once a token is saved, the stored username, password and remember-me flag are
            // cleared, so later authentication relies on the token.
            Settings.setUsername(context, null);
            Settings.setPassword(context, null);
            Settings.setRememberMe(context, false);
            app.setUserAuth(true);            
        }
        // An empty Bundle is returned whether or not the token was saved.
        return new Bundle();
    }

    @Override
    protected String getRequestMethod()
    {
        return "POST";
    }
}
