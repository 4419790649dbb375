/*
 * Fetches the account's storage information with a GET request. The reply is parsed into a
 * StorageInfo and returned to the caller in a Bundle under STORAGE_INFO_PARCELABLE, instead of
 * being stored in the application.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.StorageInfo;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class StorageInfoCommand extends Command {

    public static final String ACTION = "action.STORAGE_INFO";

    /**
     * Bundle key that receivers use to read the parsed StorageInfo.
     */
    public final static String STORAGE_INFO_PARCELABLE = "extra.STORAGE_INFO_PARCELABLE";

    public StorageInfoCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(ServerUrls.getStorageInfoUrl(context));
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        StorageInfo storageInfo = m.readValue(body.bytes(), StorageInfo.class);
        // A Bundle is returned even if parsing yields null; it then simply lacks the key, so
        // receivers must handle its absence.
        Bundle b = new Bundle();
        if (storageInfo != null) {
            b.putParcelable(STORAGE_INFO_PARCELABLE, storageInfo);
        }
        return b;
    }

    @Override
    protected String getRequestMethod() {
        // Overrides the base request method so this call is sent as GET.
        return "GET";
    }
}
