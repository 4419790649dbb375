/*
 * Builds the REST endpoint URLs and supplies the OAuth settings the app uses to reach its backend.
 * Endpoint getters append a fixed path suffix to the base URL from Settings.getBaseUrl through
 * prepareUrl, which yields an empty string when no base URL is stored, so callers get "" rather
 * than a partial URL. The OAuth and identity-server values are read from the application's Config
 * into static finals once, when the class is first loaded. The API key is shared static state set
 * by setApiKey and read whenever the register or password reset URL is built.
 */
package com.elrovel.config;

import android.content.Context;
import android.text.TextUtils;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.settings.Settings;

public class ServerUrls {

	/**
	 * Read at call time by getCreateAccountUrl and getServiceResetPasswordUrl, so setApiKey must
	 * be called before those URLs are built.
	 */
	private static String apiKey;
	
	private static final String ACCOUNT_INFO_SUFFIX = "v4/account/info";
	private static final String STORAGE_INFO_SUFFIX = "v4/settings/storage";
	private static final String WEB_URLS_SUFFIX = "v4/settings/weburls";
	/**
	 * Suffixes ending in "?" let callers append query parameters directly.
	 */
	private static final String RECENT_RESOURCES_SUFFIX = "v4/files/recent?";
	private static final String ROOT_FOLDERS_SUFFIX = "v4/settings/rootfolders";
	/**
	 * Placeholders such as {id} and {path} are left in the returned URLs; callers must substitute
	 * them.
	 */
	private static final String FILES_MOVE_SUFFIX = "v4/files/{id}/move";
	private static final String DOWNLOAD_SUFFIX = "v4/download/files/{id}";
	private static final String UPLOAD_SUFFIX = "v4/upload";
	private static final String SEARCH_SUFFIX = "v4/files/search?";
	private static final String CREATE_SHARE_ITEM_URL = "v4/fileshares";
	private static final String SHARE_FILEID_ITEM_URL = "v4/fileshares/fileid/{id}";
	private static final String SHARE_ITEM_URL = "v4/fileshares/{id}";
	private static final String SHARE_SERVICE_GET_SHARECONTENTS ="v4/fileshares?";
	private static final String FILES_DELETE_SUFFIX = "v4/files/{id}";
	private static final String FILES_SUFFIX = "v4/files";
	private static final String REGISTER_SERVICE_PREFIX = "v4/account/register";
	private static final String RESET_PASSWORD_SERVICE_PREFIX = "v4/account/password/reset";
	private static final String URL_USER_ME = "v4/users/me";
	private static final String FILES_PATH_SUFFIX = "v4/files?path={path}";
	private static final String FILE_RESUMABLE = "v4/upload/resumable";
	/**
	 * Positional placeholders filled only by getImageDownloadUrl, in the order id, width, height,
	 * rotate.
	 */
	private static final String IMAGE_THUMBNAIL_SUFFIX = "v4/images/fileid/{0}?width={1}&height={2}&rotate={3}";
	private static String OAUTH_SCOPE = "";
	/**
	 * Fills the scope string on the first call while it is empty and returns the same value after
	 * that.
	 */
	public static String getOauthScope() {
		if (TextUtils.isEmpty(OAUTH_SCOPE)) {
			OAUTH_SCOPE = "api4 api4.settings openid offline_access";
		}
		return OAUTH_SCOPE;
	}

	public static String getUrlOauthToken() {
		return URL_OAUTH_TOKEN;
	}

	/**
	 * Delegates to getServiceResetPasswordUrl, so it carries the current API key.
	 */
	public static String getResetPasswordUrl(Context context) {
		return getServiceResetPasswordUrl(context);
	}
	/**
	 * Static finals initialize in textual order when the class loads, so these lookups run against
	 * the application's Config at that moment; a setting missing from config.xml leaves the field
	 * null permanently.
	 */
	private static final String URL_OAUTH_TOKEN = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.IDENTITY_SERVER_TOKEN_URL);
	private static final String URL_OAUTH_WEBVIEW_LOGIN = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.IDENTITY_SERVER_WEBVIEW_LOGIN_FORM_URL);
	private static final String URL_OAUTH_REDIRECT = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.OAUTH_REDIRECT_URL);
	private static final String URL_USER_INFO = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.IDENTITY_SERVER_USERINFO_URL);
	
	private static final String URL_PASSWORD_RECOVER = ElrovelApplication.getApplication().
			getConfig().getSetting(ConfigConstants.IDENTITY_SERVER_RECOVER_PASSWORD_URL);

	
	private static final String OAUTH_CLIENT_ID = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.OAUTH_CLIENT_ID);
	
	private static final String OAUTH_CLIENT_SECRET = ElrovelApplication.getApplication().getConfig().getSetting(ConfigConstants.OAUTH_CLIENT_SECRET);
	
	/*
	 * Create image thumbnail download url
	 */
	public static String getImageDownloadUrl(final Context context, final String id, final int width,  final int height, final int rotate) {

		// A null id yields null, unlike the missing base-URL case, which yields an empty string.
		if (id == null) {
			return null;
		}
		
		String result = getApiDomain(context);
		
		// With no base URL the string stays empty and the replacements below find nothing, so ""
		// is returned. Example: base D, id "a1", 100, 80, 90 gives D followed by
		// "v4/images/fileid/a1?width=100&height=80&rotate=90".
		if(TextUtils.isEmpty(result)) {
			result = "";
		} else {
			result = result + IMAGE_THUMBNAIL_SUFFIX;
		}
		
		result = result.replace("{0}", id);
		result = result.replace("{1}", String.valueOf(width));
		result = result.replace("{2}", String.valueOf(height));
		result = result.replace("{3}", String.valueOf(rotate));

		return result;

	}
	public static String getUrlPasswordRecover() {
		return URL_PASSWORD_RECOVER;
	}

	public static String getUrlOauthWebviewLogin() {
		return URL_OAUTH_WEBVIEW_LOGIN;
	}
	public static String getUrlOauthRedirect() {
		return URL_OAUTH_REDIRECT;
	}
	public static String getOauthClientId() {
		return OAUTH_CLIENT_ID;
	}
	public static String getOauthClientSecret() {
		return OAUTH_CLIENT_SECRET;
	}

	public static void setApiKey(final String apiKey) {
		ServerUrls.apiKey = apiKey;
	
	}

	public static String getUserInfoUrl() {
		return URL_USER_INFO;
	}

	/**
	 * Unlike the user info URL, which comes from config.xml, this one is built on the backend base
	 * URL.
	 */
	public static String getUserMeUrl(Context context) {
		return prepareUrl(context, URL_USER_ME);
	}
	
	public static String getApiDomain(Context context) {
		return Settings.getBaseUrl(context);
	}
	
	// Returns an empty url when no api domain is configured
	private static String prepareUrl(Context context, String suffix) {
		String apiDomain = getApiDomain(context);
		if (TextUtils.isEmpty(apiDomain)) {
			return "";
		}
		// No separator is inserted, so the base URL must end with a slash for the suffix to form a
		// path.
		return new StringBuilder()
			.append(apiDomain)
			.append(suffix)
			.toString();
	}
	
	public static String getRecentResourcesUrl(Context context) {
		return prepareUrl(context, RECENT_RESOURCES_SUFFIX);
	}
	
	public static String getRootFoldersUrl(Context context) {
		return prepareUrl(context, ROOT_FOLDERS_SUFFIX);
	}
	
	public static String getWebUrlsUrl(Context context) {
		return prepareUrl(context, WEB_URLS_SUFFIX);
	}
	
	public static String getAccountInfoUrl(Context context) {
		return prepareUrl(context, ACCOUNT_INFO_SUFFIX);
	}
	
	public static String getStorageInfoUrl(Context context) {
		return prepareUrl(context, STORAGE_INFO_SUFFIX);
	}
	
	public static String getUploadUrl(Context context) {
		
		return prepareUrl(context, UPLOAD_SUFFIX);
	}
	
	public static String getDownloadUrl(Context context) {
		
		return prepareUrl(context, DOWNLOAD_SUFFIX);
	}
	
	public static String getSearchContentsUrl(Context context) {
		return prepareUrl(context, SEARCH_SUFFIX);
	}

	public static String getCreateAccountUrl(Context context) {
		// The key is appended as the apikey query parameter without URL encoding.
		return prepareUrl(context, REGISTER_SERVICE_PREFIX+"?apikey="+apiKey);
	}
	public static String getServiceResetPasswordUrl(Context context) {
		return prepareUrl(context, RESET_PASSWORD_SERVICE_PREFIX+"?apikey="+apiKey);
	}

	public static String getLogoutUrl(Context context) {
		// An empty suffix makes this the bare base URL.
		return prepareUrl(context, "");
	}

	public static String getShareServiceGetShareContentsUrl(Context context) {
		return prepareUrl(context, SHARE_SERVICE_GET_SHARECONTENTS);
	}

	public static String getMoveResourcesUrl(Context context) {
		return prepareUrl(context, FILES_MOVE_SUFFIX);
	}
	public static String getShareFileUrl(Context context) {
		return prepareUrl(context, SHARE_FILEID_ITEM_URL);
	}

	public static String createShareServiceItemUrl(Context context) {
		return prepareUrl(context, CREATE_SHARE_ITEM_URL);
	}

	public static String getResourceUrl(Context context) {
		return prepareUrl(context, FILES_SUFFIX);
	}

	/**
	 * Returns the same files endpoint as getResourceUrl.
	 */
	public static String getCreateFolderUrl(Context context) {
		return prepareUrl(context, FILES_SUFFIX);
	}

	public static String getShareItemUrl(Context context) {
		return prepareUrl(context, SHARE_ITEM_URL);
	}
	
	public static String getFileResumableUrl(Context context) {
		return prepareUrl(context, FILE_RESUMABLE);
	}

	public static String getFilesDeleteUrl(Context context) {
		return prepareUrl(context, FILES_DELETE_SUFFIX);
	}
	public static String getFileByPathUrl(Context context) {
		return prepareUrl(context, FILES_PATH_SUFFIX);
	}
}
