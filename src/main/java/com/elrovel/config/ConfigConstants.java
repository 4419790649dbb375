/*
 * Holds the name attribute values that Config.getSetting looks up in config.xml, plus the literal
 * strings "true" and "false" for comparing flag settings, which come back as text. A constant here
 * only yields a value if a setting tag with the same name exists in the asset; otherwise
 * getSetting returns null for it.
 */
package com.elrovel.config;

public class ConfigConstants {

	public static final String BACKEND_DOMAIN = "backend_domain";
	public static final String UNIFIED_LOGIN_DOMAIN = "unified_login_domain";
	public static final String CREATE_USER_DOMAIN = "create_user_domain";
	public static final String IDENTITY_SERVER_TOKEN_URL = "identity_server_token_url";
	public static final String OAUTH_CLIENT_ID = "oauth_client_id";
	public static final String OAUTH_CLIENT_SECRET = "oauth_client_secret";
	public static final String OAUTH_REDIRECT_URL = "oauth_redirect_url";
	public static final String IDENTITY_SERVER_WEBVIEW_LOGIN_FORM_URL = "identity_server_webview_login_form_url";
	public static final String IDENTITY_SERVER_USERINFO_URL = "identity_server_userinfo_url";
	public static final String IDENTITY_SERVER_RECOVER_PASSWORD_URL = "identity_server_recover_password_url";
	/**
	 * Flag settings such as this one are expected to hold the TRUE or FALSE text as their content.
	 */
	public static final String IS_FORGOT_PASSWORD = "is_forgot_password";
	public static final String IS_REGISTER_ACCOUNT = "is_register_account";
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	public static final String API_KEY = "api_key";
	public static final String OEM = "oem";
	public static final String MSOFFICE_FEATURES = "msoffice_features";
	public static final String PID = "pid";
	public static final String SPID = "spid";
	public static final String UPLOAD_PATH = "upload_path";
}
