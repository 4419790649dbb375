/*
 * Exchanges a username and password for OAuth tokens with a password-grant POST to the token
 * endpoint. On a parsed response it stores whichever tokens are non-empty, records the old
 * username as the legacy name when the user was logged in the legacy way, so
 * LegacyToOAuthFilesMigrationCommand can migrate that user's data later, then clears stored
 * credentials, marks the app as authenticated and saves the client id it used.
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

public class LoginLegacyToOAuthCommand extends Command {

	public static final String ACTION = "action.LOGIN_LEGECY_TO_OAUTH";

	public static final String EXTRA_USERNAME = "username";
	public static final String EXTRA_PASSWORD = "password";

	private static final String URL_PARAM_PASSWORD = "password";
	private static final String URL_PARAM_CLIENT_ID = "client_id";
	private static final String URL_PARAM_CLIENT_SECRET = "client_secret";
	private static final String URL_PARAM_USERNAME = "username";
	private static final String URL_PARAM_GRANT_TYPE = "grant_type";
	private static final String URL_PARAM_SCOPE = "scope";

	
	protected Logger LOG = LoggerFactory.getLogger(getClass());

	private final String clientId;
	private final String clientSecret;
	private final String username;
	private final String password;

	public LoginLegacyToOAuthCommand(Context context, Intent intent) {
		super(context, intent);
		// A fixed client id, sent in the form and saved to Settings after a successful parse.
		clientId = "android";
		clientSecret = ServerUrls.getOauthClientSecret();
		username = intent.getStringExtra(EXTRA_USERNAME);
		password = intent.getStringExtra(EXTRA_PASSWORD);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getUrlOauthToken());
	}
	
	@Override
	protected RequestBody getRequestBody() {
		
		// The grant type value reuses the URL_PARAM_PASSWORD constant, so the form sends
		// grant_type=password.
		FormBody.Builder formBuilder = new FormBody.Builder()
				.add(URL_PARAM_GRANT_TYPE, URL_PARAM_PASSWORD)
				.add(URL_PARAM_USERNAME, username)
				.add(URL_PARAM_PASSWORD, password)
				.add(URL_PARAM_CLIENT_ID, clientId)
				.add(URL_PARAM_CLIENT_SECRET, clientSecret)
				.add(URL_PARAM_SCOPE, ServerUrls.getOauthScope());
		
		return formBuilder.build();
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		OAuthTokenResponse tokenResponse = new ObjectMapper().readValue(
				responseBody.bytes(), OAuthTokenResponse.class);

		// Empty fields leave the previously stored value in place instead of clearing it.
		if (tokenResponse != null) {
			if (!TextUtils.isEmpty(tokenResponse.getAccessToken())) {
				Settings.setOauthAccessToken(context,
						tokenResponse.getAccessToken());
			}
			if (!TextUtils.isEmpty(tokenResponse.getExpiresIn())) {
				Settings.setOauthTokenExpire(context,
						tokenResponse.getExpiresIn());
			}

			if (!TextUtils.isEmpty(tokenResponse.getRefreshToken())) {
				Settings.setOauthRefreshToken(context,
						tokenResponse.getRefreshToken());
			}
			
			// Must run before setUsername(null) below; in the reverse order the stored legacy name
			// would be null.
			if(Settings.isUserLegacyAuth(context)) {
				Settings.setLegacyUsername(context, Settings.getUsername(context));
			}
			
			Settings.setUsername(context, null);
			Settings.setPassword(context, null);
			Settings.setRememberMe(context, false);
			app.setUserAuth(true);
			// Saved only after a parsed response, so a failed login keeps the previous client id.
			Settings.setStoredOauthClientId(context, clientId);
		}

		// An empty Bundle is returned whether or not a token response was parsed.
		return new Bundle();
	}
	
	@Override
	protected String getRequestMethod() {
		return "POST";
	}

}
