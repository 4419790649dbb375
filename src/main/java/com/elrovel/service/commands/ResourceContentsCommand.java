/*
 * Fetches one page of a folder's contents and marks the items that are already downloaded for
 * offline use. getUrl turns the path, paging, sort, filter and includeParent extras into query
 * parameters on the URL that ServerUrls.getCreateFolderUrl returns. readAndConvertDataFromServer
 * parses a ResourcesContent and flags each item that has a downloaded offline row with the same
 * id. It logs the counts when Config.NEED_LOG is set and stores the content in the application
 * under the intent's request id. It returns null, so callers read the result from the application
 * data instead.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ResourcesContent;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceContentsCommand extends Command
{
    private Logger LOG = LoggerFactory.getLogger(this.getClass().getName());
    public static final String ACTION = "action.GET_RESOURCE_CONTENTS";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_PAGE_INDEX = "pageIndex";
    public static final String EXTRA_PAGE_SIZE = "pageSize";
    public static final String EXTRA_SORT_EXPRESSION = "sortExpression";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_INCLUDE_PARENT = "includeParent";
    public static final String EXTRA_INCLUDE_HIDDEN = "includeHidden";

    public ResourceContentsCommand(Context context, Intent intent)
    {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        StringBuilder urlBuffer = new StringBuilder(ServerUrls.getCreateFolderUrl(context));
        String path = (String)getIntent().getExtras().get(EXTRA_PATH);
        // The casts mean pageIndex and pageSize must be passed as Integer extras and the others as
        // Strings, or a ClassCastException is thrown; absent extras are null and are simply left
        // out.
        Integer pageIndex = (Integer)getIntent().getExtras().get(EXTRA_PAGE_INDEX);
        Integer pageSize = (Integer)getIntent().getExtras().get(EXTRA_PAGE_SIZE);
        String sortExpression = (String)getIntent().getExtras().get(EXTRA_SORT_EXPRESSION);
        String filter = (String)getIntent().getExtras().get(EXTRA_FILTER);
        String includeParent = (String)getIntent().getExtras().get(EXTRA_INCLUDE_PARENT);
        StringBuilder extraArguments = new StringBuilder();
        // includeHidden=false is always the first parameter, so every optional parameter after it
        // can start with '&'.
        extraArguments.append(EXTRA_INCLUDE_HIDDEN).append("=").append(Boolean.FALSE.toString());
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
            extraArguments.append("&").append(EXTRA_PATH).append("=").append(path);
        }
        if(pageIndex != null)
        {
            // pageIndex, pageSize, filter and includeParent are appended without URL encoding;
            // only path and sortExpression are encoded.
            extraArguments.append("&").append(EXTRA_PAGE_INDEX).append("=").append(pageIndex);
        }
        if(pageSize != null)
        {
            extraArguments.append("&").append(EXTRA_PAGE_SIZE).append("=").append(pageSize);
        }
        if(sortExpression != null)
        {
            try
            {
                sortExpression = URLEncoder.encode(sortExpression, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            extraArguments.append("&").append(EXTRA_SORT_EXPRESSION).append("=").append(sortExpression);
        }
        if(filter != null)
        {
            extraArguments.append("&").append(EXTRA_FILTER).append("=").append(filter);
        }
        if(includeParent != null)
        {
            extraArguments.append("&").append(EXTRA_INCLUDE_PARENT).append("=").append(includeParent);
        }

        // With path "/Docs/A B", pageIndex 0 and pageSize 50, this produces
        // "?includeHidden=false&path=%2FDocs%2FA+B&pageIndex=0&pageSize=50".
        urlBuffer.append("?").append(extraArguments);
        return new URL(urlBuffer.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException, SQLException
    {
        ObjectMapper mapper = new ObjectMapper();
        ResourcesContent content = mapper.readValue(response.bytes(), ResourcesContent.class);
        if(content != null)
        {
            if(content != null && content.getResourceItems() != null && content.getResourceItems().size() > 0)
            {
                ElrovelApplication app = ElrovelApplication.getApplication();
                Dao<OfflineItem, String> offlineItemDao = app.getDatabaseHelper().getOfflineItemDao();
                if(offlineItemDao != null)
                {
                    try
                    {
                        // countOf() skips the per-item lookups when the offline table is empty;
                        // otherwise there is one queryForId per item on the page.
                        if(offlineItemDao.countOf() > 0)
                        {
                            for(ResourceItem item : content.getResourceItems())
                            {
                                OfflineItem offlineItem = offlineItemDao.queryForId(item.getId());
                                if(offlineItem != null && offlineItem.isDownloaded())
                                {
                                    item.setDownloaded(true);
                                }
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            // The counts go to the slf4j logger at trace level before the content is stored, and
            // to logcat after it.
            if(Config.NEED_LOG && content.getResourceItems() != null)
            {
                LOG.trace("requestId:" + CommandProcessExecutor.getRequestId(getIntent()) + ",total count:" + content.getTotalRowCount() + ",current count:" + content.getResourceItems().size());
            }
            // This app is the inherited field; the local declared in the block above is out of
            // scope here.
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), content);
            if(Config.NEED_LOG && content.getResourceItems() != null)
            {
                Log.d(this.getClass().getName(), "requestId:" + CommandProcessExecutor.getRequestId(getIntent()) + ",total count:" + content.getTotalRowCount() + ",current count:" + content.getResourceItems().size());
            }
        }

        // Callers read the page through the request id passed to addData, not from a Bundle.
        return null;
    }
}
