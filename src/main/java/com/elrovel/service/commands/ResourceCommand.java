/*
 * Fetches a single resource by path and records whether it is available offline. getUrl puts the
 * URL-encoded path extra into the query of the resource URL. readAndConvertDataFromServer parses a
 * ResourceItem and sets its downloaded flag when the offline-item table holds a downloaded row
 * with the same id. It then hands the item to the application under the intent's request id and
 * returns null, so callers collect the result through that request id rather than from the Bundle.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class ResourceCommand extends Command
{

    public static final String ACTION = "action.GET_RESOURCE";
    public static final String EXTRA_PATH = "path";

    public ResourceCommand(Context context, Intent intent)
    {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        // The '?' is always added, so a missing path leaves a URL that ends in '?'.
        StringBuilder urlBuffer = new StringBuilder(ServerUrls.getResourceUrl(context)).append("?");
        String path = (String)getIntent().getExtras().get(EXTRA_PATH);
        StringBuilder extraArguments = new StringBuilder();
        if(path != null)
        {
            try
            {
                path = URLEncoder.encode(path, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            extraArguments.append(EXTRA_PATH).append("=").append(path);
        }
        urlBuffer.append(extraArguments);
        return new URL(urlBuffer.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException, SQLException
    {
        ObjectMapper mapper = new ObjectMapper();
        ResourceItem item = mapper.readValue(response.bytes(), ResourceItem.class);
        if(item != null)
        {
            ElrovelApplication app = ElrovelApplication.getApplication();
            Dao<OfflineItem, String> offlineItemDao = app.getDatabaseHelper().getOfflineItemDao();
            if(offlineItemDao != null)
            {
                try
                {
                    // countOf() avoids the per-id lookup when the offline table is empty.
                    if(offlineItemDao.countOf() > 0)
                    {
                        OfflineItem offlineItem = offlineItemDao.queryForId(item.getId());
                        if(offlineItem != null && offlineItem.isDownloaded())
                        {
                            item.setDownloaded(true);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Results are published through app.addData keyed by the request id, which is why the
            // method returns null.
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), item);
        }
        return null;
    }

}
