/*
 * Exchanges an OAuth authorization code, taken from the EXTRA_CODE intent extra, for tokens with
 * an authorization_code-grant POST to the token endpoint. Client id, secret and redirect URI come
 * from ServerUrls at construction. A parsed response stores the non-empty tokens, clears stored
 * credentials and marks the app as authenticated; unlike the legacy login, no legacy name is
 * recorded.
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

public class LoginWithOAuthCommand extends Command {

	public static final String ACTION = "action.LOGIN_OAUTH";

	public static final String EXTRA_CODE = "code";

	private static final String URL_PARAM_CODE = "code";
	private static final String URL_PARAM_CLIENT_ID = "client_id";
	private static final String URL_PARAM_CLIENT_SECRET = "client_secret";
	private static final String URL_PARAM_GRANT_TYPE = "grant_type";
	private static final String URL_PARAM_REDIRECT_URI = "redirect_uri";

	
	protected Logger LOG = LoggerFactory.getLogger(getClass());

	private final String clientId;
	private final String clientSecret;
	private final String redirectUrl;
	private final String code;

	public LoginWithOAuthCommand(Context context, Intent intent) {
		super(context, intent);
		clientId = ServerUrls.getOauthClientId();
		clientSecret = ServerUrls.getOauthClientSecret();
		redirectUrl = ServerUrls.getUrlOauthRedirect();
		// Saved at construction, before any request, so the stored client id changes even if the
		// exchange later fails.
		Settings.setStoredOauthClientId(context, clientId);
		code = intent.getStringExtra(EXTRA_CODE);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getUrlOauthToken());
	}
	
	@Override
	protected RequestBody getRequestBody() {
		// OAuth 2.0 requires redirect_uri to equal the one sent in the authorization request that
		// produced the code.
		FormBody.Builder formBuilder = new FormBody.Builder()
		.add(URL_PARAM_GRANT_TYPE, "authorization_code")
		.add(URL_PARAM_CODE, code)
		.add(URL_PARAM_CLIENT_ID, clientId)
		.add(URL_PARAM_CLIENT_SECRET, clientSecret)
		.add(URL_PARAM_REDIRECT_URI, redirectUrl);
		
		return formBuilder.build();
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		OAuthTokenResponse tokenResponse = new ObjectMapper().readValue(
				responseBody.bytes(), OAuthTokenResponse.class);

		// A null response, from a body that is JSON null, changes no settings.
		if (tokenResponse != null) {
			if (!TextUtils.isEmpty(tokenResponse.getAccessToken())) {
				Settings.setOauthAccessToken(context,
						tokenResponse.getAccessToken());
			}
			// Only non-empty values are written, so a missing field keeps the earlier stored
			// value.
			if (!TextUtils.isEmpty(tokenResponse.getExpiresIn())) {
				Settings.setOauthTokenExpire(context,
						tokenResponse.getExpiresIn());
			}

			if (!TextUtils.isEmpty(tokenResponse.getRefreshToken())) {
				Settings.setOauthRefreshToken(context,
						tokenResponse.getRefreshToken());
			}

			// Clearing username and password leaves no password credentials behind after the OAuth
			// login.
			Settings.setUsername(context, null);
			Settings.setPassword(context, null);
			Settings.setRememberMe(context, false);
			app.setUserAuth(true);
		}

		return new Bundle();
	}
	
	@Override
	protected String getRequestMethod() {
		return "POST";
	}

}
