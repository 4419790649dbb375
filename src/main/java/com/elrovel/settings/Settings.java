/*
 * Static accessors for stored app settings and credentials. Each call opens a new
 * SecurePreferences on the application context with the same prefix, key and flag, then reads,
 * writes or removes one named entry. The typed getters and setters wrap the generic put, get and
 * remove with fixed entry names. getBaseUrl falls back to a Config setting and saves it.
 * logoutUser clears the tokens, remember-me flag, locale and base URL, but it keeps the username,
 * password, user sub, legacy username, camera folder and client id.
 */
package com.elrovel.settings;

import android.content.Context;
import android.text.TextUtils;

import com.elrovel.config.Config;

public final class Settings {

    /**
     * Name of the preferences store that every accessor opens.
     */
    private static final String PREFERENCE_PREFIX = "com.elrovel.settings";

    /**
     * Entry names in the store; callers can pass them to the generic put, get and remove.
     */
    public static final String OAUTH_ACCESS_TOKEN = "_oauth_access_token";
    public static final String BASEURL = "_base_url";
    public static final String IS_FIRST_LAUNCH = "is_first_launch";
    public static final String CAMERA_UPLOADS_FOLDER_ID = "_camera_uploads_folder_id";
    public static final String USER_LOCALE = "_user_locale";
    public static final String USER_SUB= "_usersub";
    public static final String PASSWORD = "_password";
    public static final String REMEMBER_ME = "_remember_me";
    public static final String LEGACY_USERNAME = "_legacy_username";
    public static final String OAUTH_REFRESH_TOKEN= "_oauth_refresh_token";
    public static final String OAUTH_TOKEN_EXPIRE= "_oauth_token_expire";
    public static final String USERNAME = "_username";
    public static final String STORED_OAUTH_CLIENT_ID = "stored_oauth_client_id";
    /**
     * Key argument passed to every SecurePreferences built below, so all accessors open the store
     * the same way.
     */
    private static final String KEY = "PLACEHOLDER_PREFERENCES_KEY";

    /**
     * A null context or name makes the call do nothing; only these two are checked, not the value.
     */
    public static void put(Context context, String name, String value) {
        if(context == null || name == null) {
            return;
        }

        context = context.getApplicationContext();
        new SecurePreferences(context, PREFERENCE_PREFIX, KEY, true).put(name, value);
    }

    public static void put(Context context, String name, boolean value) {
        if(context == null || name == null) {
            return;
        }

        context = context.getApplicationContext();
        new SecurePreferences(context, PREFERENCE_PREFIX, KEY, true).put(name, value);
    }

    /**
     * Returns null for a null context or name without opening the store.
     */
    public static String get(Context context, String name) {
        if (context == null || name == null) {
            return null;
        }

        context = context.getApplicationContext();
        return new SecurePreferences(context, PREFERENCE_PREFIX, KEY, true).getString(name);
    }

    /**
     * Needs a non-null context, like remove: there is no null check, so getApplicationContext
     * throws NullPointerException on null.
     */
    public static boolean get(Context context, String name, boolean defaultValue) {
        context = context.getApplicationContext();
        return new SecurePreferences(context, PREFERENCE_PREFIX, KEY, true).getBoolean(name, defaultValue);
    }

    public static void remove(Context context, String name) {
        context = context.getApplicationContext();
        new SecurePreferences(context, PREFERENCE_PREFIX, KEY, true).removeValue(name);
    }

    public static void setUserLocale(Context context, String value) {
        Settings.put(context, Settings.USER_LOCALE, value);
    }

    public static String getUserLocale(Context context) {
        return Settings.get(context, Settings.USER_LOCALE);
    }

    public static void setBaseUrl(Context context, String domain) {
        Settings.put(context, Settings.BASEURL, domain);
    }

    public static String getBaseUrl(Context context) {
        String baseUrl = Settings.get(context, Settings.BASEURL);
        // Null and "" both count as missing. The backend_domain value is then read from Config and
        // written back, so later calls find it stored.
        if(TextUtils.isEmpty(baseUrl)) {
            Config config = new Config(context);
            baseUrl = config.getSetting("backend_domain");
            Settings.setBaseUrl(context, baseUrl);
        }
        return baseUrl;
    }

    public static long getOauthTokenExpire(Context context) {
        // Long.parseLong throws NumberFormatException when no expiry is stored, because get
        // returns null, so an expiry must be set first.
        return Long.parseLong(Settings.get(context, Settings.OAUTH_TOKEN_EXPIRE));
}
    /**
     * Stored as the caller's string; getOauthTokenExpire needs it to parse as a long.
     */
    public static void setOauthTokenExpire(Context context, String tokenExpire) {
        Settings.put(context, Settings.OAUTH_TOKEN_EXPIRE, tokenExpire);
    }

    public static String getOauthAccessToken(Context context) {
        return Settings.get(context, Settings.OAUTH_ACCESS_TOKEN);
    }

    public static void setOauthAccessToken(Context context, String accessToken) {
        Settings.put(context, Settings.OAUTH_ACCESS_TOKEN, accessToken);
    }

    public static void setOauthRefreshToken(Context context, String refreshToken) {
        Settings.put(context, Settings.OAUTH_REFRESH_TOKEN, refreshToken);
    }

    public static String getOauthRefreshToken(Context context) {
        return Settings.get(context, Settings.OAUTH_REFRESH_TOKEN);
    }

    public static boolean isUserLegacyAuth(Context context) {
        // Needs a non-empty PASSWORD and USERNAME, and remember-me set to true.
        return !TextUtils.isEmpty(Settings.get(context, Settings.PASSWORD)) &&
                !TextUtils.isEmpty(Settings.get(context, Settings.USERNAME)) &&
                getRememberMe(context);
    }

    public static boolean isUserAuthorized(Context context) {
        // Needs both an access token and a user sub; the stored expiry is not checked.
        return !TextUtils.isEmpty(Settings.get(context, Settings.OAUTH_ACCESS_TOKEN)) &&
                !TextUtils.isEmpty(Settings.get(context, Settings.USER_SUB));
    }

    public static String getCameraUploadsFolderId(Context context) {
       return Settings.get(context, Settings.CAMERA_UPLOADS_FOLDER_ID);
    }

    public static void setCameraUploadsFolderId(Context context, String fid) {
        Settings.put(context, Settings.CAMERA_UPLOADS_FOLDER_ID, fid);
    }

    public static void logoutUser(Context context) {
        // After this, isUserAuthorized and isUserLegacyAuth both return false, because the token
        // and the remember-me entry are gone, and the next getBaseUrl reloads from Config.
        Settings.remove(context, Settings.OAUTH_ACCESS_TOKEN);
        Settings.remove(context, Settings.OAUTH_TOKEN_EXPIRE);
        Settings.remove(context, Settings.OAUTH_REFRESH_TOKEN);
        Settings.remove(context, Settings.REMEMBER_ME);
        Settings.remove(context, Settings.USER_LOCALE);
        Settings.remove(context, Settings.BASEURL);
    }

    public static void setRememberMe(Context context, boolean val) {
        Settings.put(context, Settings.REMEMBER_ME, val);
    }

    public static boolean getRememberMe(Context context) {
        // A missing entry reads as false.
        return Settings.get(context, Settings.REMEMBER_ME, false);
    }

    public static String getPassword(Context context) {
        return Settings.get(context, Settings.PASSWORD);
    }

    public static void setPassword(Context context, String password) {
        Settings.put(context, Settings.PASSWORD, password);
    }

    public static String getUsername(Context context) {
        return Settings.get(context, Settings.USERNAME);
    }

    public static void setUsername(Context context, String username) {
        Settings.put(context, Settings.USERNAME, username);
    }

    public static String getLegacyUsername(Context context) {
        return Settings.get(context, Settings.LEGACY_USERNAME);
    }

    public static void setLegacyUsername(Context context, String username) {
        Settings.put(context, Settings.LEGACY_USERNAME, username);
    }

    public static String getUserSub(Context context) {
        return Settings.get(context, Settings.USER_SUB);
    }

    public static void setUserSub(Context context, String userSub) {
        Settings.put(context, Settings.USER_SUB, userSub);
    }

    public static String getStoredOauthClientId(Context context) {
        return Settings.get(context, Settings.STORED_OAUTH_CLIENT_ID);
    }

    public static void setStoredOauthClientId(Context context, String clientId) {
        Settings.put(context, Settings.STORED_OAUTH_CLIENT_ID, clientId);
    }
}
