/*
 * Fetches the server's web URLs with a GET request and parses them into WebUrlsData. The result is
 * returned in a Bundle under URLS_PARCELABLE and is also cached on the application, which is then
 * marked as having loaded web URLs.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.WebUrlsData;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class WebUrlsCommand extends Command {

    public static final String ACTION = "action.WEB_URLS";

    /**
     * Bundle key that receivers use to read the parsed WebUrlsData.
     */
    public final static String URLS_PARCELABLE = "extra.URLS_PARCELABLE";

    public WebUrlsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(ServerUrls.getWebUrlsUrl(context));
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        WebUrlsData webUrls = m.readValue(body.bytes(), WebUrlsData.class);
        // The Bundle is returned even when parsing yields null; it then lacks the key.
        Bundle b = new Bundle();
        if (webUrls != null) {
            b.putParcelable(URLS_PARCELABLE, webUrls);
        }
        // The application copy is replaced even with null, and setIsWebUrls(true) marks the fetch
        // as done either way.
        app.setWebUrls(webUrls);
        app.setIsWebUrls(true);

        return b;
    }

    @Override
    protected String getRequestMethod() {
        // Overrides the base request method so this call is sent as GET.
        return "GET";
    }
}
