/*
 * Fetches the signed-in user's profile with a POST request and applies it to local settings. It
 * compares the returned subject with the stored "_usersub" value to detect an account switch. On a
 * switch it stops the backup and offline helpers. It then saves the API base URL, the locale and
 * the new subject, and finally marks user info as loaded on the application.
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
import com.elrovel.model.UserInfoResponse;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class UserInfoCommand extends Command {

    public static final String ACTION = "action.USER_INFO";
    public static final String USER_SUB = "userSub";
    public static final String BASE_URL = "baseUrl";

    public UserInfoCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(ServerUrls.getUserInfoUrl());
    }

    @Override
    protected String getRequestMethod(){
        return "POST";
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        UserInfoResponse userInfoResponse = m.readValue(body.bytes(), UserInfoResponse.class);
        if (userInfoResponse != null) {
            String old_usub = Settings.get(context, "_usersub");
            boolean dif = false;
            // When no previous subject is stored, dif stays false and the helpers are left
            // running. A stored subject compared with a null subject counts as a change.
            if (old_usub != null) {
                dif = !old_usub.equals(userInfoResponse.getSub());
            }

            //If the user account changed, stop the backup and offline work of the previous account
            if (dif) {
                app.getBackupHelper().finish(false);
                app.getOfflineHelper().finish();
            }

            // The stored base URL changes only when the server sends a non-empty value; otherwise
            // the previous one is kept.
            if(!TextUtils.isEmpty(userInfoResponse.getWebUrlApi())){
                Settings.setBaseUrl(context, userInfoResponse.getWebUrlApi());
            }

            // An empty or missing locale falls back to "en-US".
            if(TextUtils.isEmpty(userInfoResponse.getLocale())){
                Settings.setUserLocale(context, "en-US");
            }else{
                Settings.setUserLocale(context, userInfoResponse.getLocale());
            }

            Settings.setUserSub(context, userInfoResponse.getSub());
        }
        // This runs even when parsing produced null, so the flag means the request completed, not
        // that settings were updated.
        app.setUserInfo(true);
        return null;
    }
}
