/*
 * Server stand-in for the app's backend API and sign-in server (a plain stand-in, not a rebuilt
 * service). This is the sign-in part: a login form that hands out an authorization code, the token
 * endpoint (authorization_code, refresh_token and password grants) and userinfo. It is no identity
 * service: users, codes and tokens live in memory and nothing else of OAuth or OpenID is offered.
 */
package com.elrovel.stubserver;

import java.util.Date;
import java.util.Map;

final class SignIn {

	private static final String[] OAUTH_FIELDS = {"response_type", "client_id", "redirect_uri", "scope", "state"};
	private static final String DEFAULT_SCOPE = "api4 api4.settings openid offline_access";
	private static final long CODE_SECONDS = 300;

	private final StubServer server;

	SignIn(StubServer server) {
		this.server = server;
	}

	Http.Reply handle(Http.Request request, String path) {
		switch (path) {
			case "login":
				return "POST".equals(request.method) ? submit(request) : form(request.query, null);
			case "connect/token":
				return token(request);
			case "connect/userinfo":
				return userInfo(request);
			case "recover":
				return Http.Reply.page(200, "Forgot your password?", "<p>This sign-in server sends no mail. "
						+ "Ask whoever runs it to start it with <code>--user name:newpassword</code>.</p>");
			case "callback":
				return Http.Reply.page(200, "Signed in", "<p>The app takes over from here.</p>");
			default:
				throw new Http.Failure(404, "nothing at /identity/" + path);
		}
	}

	/** The login form, carrying the OAuth query through hidden fields. */
	private Http.Reply form(Map<String, String> oauth, String error) {
		String responseType = oauth.get("response_type");
		if (!server.knownClient(clientId(oauth)) || (responseType != null && !responseType.equals("code"))) {
			return Http.Reply.page(400, "Sign in", "<p>Unknown client or response type.</p>");
		}
		StringBuilder html = new StringBuilder();
		if (error != null) {
			html.append("<p style=\"color:#b00020\">").append(Http.escape(error)).append("</p>");
		}
		html.append("<form method=\"post\" action=\"login\">");
		for (String field : OAUTH_FIELDS) {
			if (oauth.get(field) != null) {
				html.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"")
						.append(Http.escape(oauth.get(field))).append("\">");
			}
		}
		html.append("<p><label>User name<br><input name=\"username\" autocomplete=\"username\" value=\"")
				.append(Http.escape(oauth.get("username"))).append("\"></label></p>")
				.append("<p><label>Password<br><input type=\"password\" name=\"password\" ")
				.append("autocomplete=\"current-password\"></label></p>")
				.append("<p><button type=\"submit\">Sign in</button></p></form>")
				.append("<p><a href=\"recover\">Forgot your password?</a></p>");
		return Http.Reply.page(200, "Sign in", html.toString());
	}

	/** A known user's name and password give a redirect with a one-time code; anything else, the form again. */
	private Http.Reply submit(Http.Request request) {
		Map<String, String> fields = request.form();
		StubServer.User user = server.checkPassword(fields.get("username"), fields.get("password"));
		if (user == null || !server.knownClient(clientId(fields))) {
			return form(fields, "Wrong user name or password.");
		}
		String redirect = fields.get("redirect_uri");
		if (redirect == null || redirect.isEmpty()) {
			redirect = request.origin + "/identity/callback";
		}
		String code = server.issue(StubServer.Kind.CODE, user, clientId(fields), redirect, CODE_SECONDS);
		String state = fields.get("state");
		String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + Http.encode(code)
				+ (state == null ? "" : "&state=" + Http.encode(state));
		return Http.Reply.empty(302).header("Location", location);
	}

	/** The client_id of the login query; the app's own when the query names none. */
	private static String clientId(Map<String, String> oauth) {
		return oauth.containsKey("client_id") ? oauth.get("client_id") : StubServer.CLIENT_ID;
	}

	/** The token endpoint: 400 with an OAuth error for any bad input, never 401; refresh tokens are kept. */
	private Http.Reply token(Http.Request request) {
		Map<String, String> fields = request.form();
		String clientId = fields.get("client_id");
		if (!"POST".equals(request.method) || !server.knownClient(clientId)
				|| !StubServer.CLIENT_SECRET.equals(fields.get("client_secret"))) {
			return error("invalid_client");
		}
		String grantType = String.valueOf(fields.get("grant_type"));
		StubServer.User user;
		String refreshToken = null;
		if (grantType.equals("authorization_code")) {
			StubServer.Grant code = server.grant(fields.get("code"), StubServer.Kind.CODE);
			if (code == null || !code.clientId.equals(clientId) || !code.redirectUri.equals(fields.get("redirect_uri"))) {
				return error("invalid_grant");
			}
			user = code.user;
		} else if (grantType.equals("refresh_token")) {
			StubServer.Grant refresh = server.grant(fields.get("refresh_token"), StubServer.Kind.REFRESH);
			if (refresh == null || !refresh.clientId.equals(clientId)) {
				return error("invalid_grant");
			}
			user = refresh.user;
			refreshToken = fields.get("refresh_token");
		} else if (grantType.equals("password")) {
			user = server.checkPassword(fields.get("username"), fields.get("password"));
			if (user == null) {
				return error("invalid_grant");
			}
		} else {
			return error("unsupported_grant_type");
		}
		if (refreshToken == null) {
			refreshToken = server.issue(StubServer.Kind.REFRESH, user, clientId, null, -1);
			user.lastLogin = new Date();
		}
		Map<String, Object> answer = Http.map("access_token", server.issue(StubServer.Kind.ACCESS, user, clientId,
				null, StubServer.ACCESS_TOKEN_SECONDS), "token_type", "Bearer", "expires_in",
				StubServer.ACCESS_TOKEN_SECONDS, "refresh_token", refreshToken,
				"scope", fields.containsKey("scope") ? fields.get("scope") : DEFAULT_SCOPE);
		return Http.Reply.json(200, answer).header("Cache-Control", "no-store");
	}

	/** userinfo: the user's sub, locale and the API base (ending in "/") at the host that the request used. */
	private Http.Reply userInfo(Http.Request request) {
		StubServer.User user = server.user(request);
		return Http.Reply.json(200, Http.map("sub", user.sub, "preferred_username", user.name, "email", user.email,
				"locale", "en-US", "web_url_api", request.origin + "/api/"));
	}

	private static Http.Reply error(String code) {
		return Http.Reply.json(400, Http.map("error", code)).header("Cache-Control", "no-store");
	}
}
