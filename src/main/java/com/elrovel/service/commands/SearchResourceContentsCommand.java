/*
 * Fetches one page of search results from the server and marks the items that are already stored
 * offline. getUrl builds the query string from the intent extras. readAndConvertDataFromServer
 * parses the JSON reply into a PathResourcesContent, flags downloaded items by looking up their
 * ids in the local OfflineItem table, and stores the result in the application under the intent's
 * request id. It returns null rather than a Bundle. Both methods read the same intent, so the
 * extras and the request id must be set on it before the command runs.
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
import com.elrovel.model.PathResourcesContent;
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

public class SearchResourceContentsCommand extends Command {

    public static final String ACTION = "action.SEARCH_RESOURCE_CONTENTS";

    public SearchResourceContentsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    /**
     * These names serve as both intent extra keys and query parameter names, because getUrl
     * appends each constant verbatim before its "=".
     */
    public static final String EXTRA_SEARCH_CRITERIA = "searchCriteria";
    public static final String EXTRA_SEARCH_ROOT = "searchRoot";
    public static final String EXTRA_PAGE_INDEX = "pageIndex";
    public static final String EXTRA_PAGE_SIZE = "pageSize";
    public static final String EXTRA_SORT_EXPRESSION = "sortExpression";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_INCLUDE_SUBFOLDERS = "includeSubfolders";

    @Override
    protected URL getUrl() throws MalformedURLException {
        // No "?" is added here, so the first parameter is written directly after the string that
        // getSearchContentsUrl returns.
        StringBuilder sb = new StringBuilder(ServerUrls.getSearchContentsUrl(context));
        // Becomes true once any parameter has been written, so each later parameter is prefixed
        // with "&".
        boolean needAndChar = false;
        // The intent must carry extras, or getExtras() returns null and every read below throws
        // NullPointerException.
        String searchCriteria = (String) getIntent().getExtras().get(EXTRA_SEARCH_CRITERIA);
        String searchRoot = (String) getIntent().getExtras().get(EXTRA_SEARCH_ROOT);
        // Page values are cast to Integer, so they must be stored as int extras; a String extra
        // here throws ClassCastException.
        Integer pageIndex = (Integer) getIntent().getExtras().get(EXTRA_PAGE_INDEX);
        Integer pageSize = (Integer) getIntent().getExtras().get(EXTRA_PAGE_SIZE);
        String sortExpression = (String) getIntent().getExtras().get(EXTRA_SORT_EXPRESSION);
        String filter = (String) getIntent().getExtras().get(EXTRA_FILTER);
        String includeSubfolders = (String) getIntent().getExtras().get(EXTRA_INCLUDE_SUBFOLDERS);
        if (searchCriteria != null) {
            try {
                // Spaces and reserved characters are escaped, e.g. "my file" becomes "my+file"; if
                // encoding fails, the raw value is appended.
                searchCriteria = URLEncoder.encode(searchCriteria, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            sb.append(EXTRA_SEARCH_CRITERIA).append("=").append(searchCriteria);
            needAndChar = true;
        }
        if(searchRoot!=null){
            if(needAndChar){
                sb.append("&");
            }else needAndChar = true;
            try {
                searchRoot = URLEncoder.encode(searchRoot, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            sb.append(EXTRA_SEARCH_ROOT).append("=").append(searchRoot);
        }
        if (pageIndex != null) {
            if(needAndChar){
                sb.append("&");
            }else needAndChar = true;
            // Integers are appended as decimal text without encoding, e.g. pageIndex 2 gives
            // "pageIndex=2".
            sb.append(EXTRA_PAGE_INDEX).append("=").append(pageIndex);
        }
        if (pageSize != null) {
            if(needAndChar){
                sb.append("&");
            }else needAndChar = true;
            sb.append(EXTRA_PAGE_SIZE).append("=").append(pageSize);
        }
        if (sortExpression != null) {
            if(needAndChar){
                sb.append("&");
            }else needAndChar = true;
            try {
                sortExpression = URLEncoder.encode(sortExpression, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(EXTRA_SORT_EXPRESSION).append("=").append(sortExpression);
        }
        // The filter parameter is always written, last but for includeSubfolders. The separator
        // comes first only when another parameter precedes it.
        if(needAndChar){
            sb.append("&");
        }
        // filter is appended without URL encoding, and a null filter appends the text "null".
        // Worked example: searchCriteria "a b", pageIndex 0 and filter "x" give
        // "searchCriteria=a+b&pageIndex=0&filter=x".
        sb.append(EXTRA_FILTER).append("=").append(filter);
        if (includeSubfolders != null) {
            // The "&" is unconditional because filter is always written just before this
            // parameter.
            sb.append("&").append(EXTRA_INCLUDE_SUBFOLDERS).append("=").append(includeSubfolders);
        }
        return new URL(sb.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        // bytes() reads the whole response body into memory before Jackson parses it.
        PathResourcesContent content = m.readValue(body.bytes(), PathResourcesContent.class);
        if (Config.NEED_LOG && content != null) {
            Log.d(this.getClass().getName(), "search items getTotalRowCount:" + content.getTotalRowCount());
        }
        if (content != null) {
            // The database lookup is done only when the page actually contains items.
            if(content.getResourceItems()!=null && content.getResourceItems().size()>0) {
                Dao<OfflineItem, String> offlineItemDao =
                        ElrovelApplication.getApplication().getDatabaseHelper().getOfflineItemDao();
                if(offlineItemDao!=null) {
                    try {
                        // If the offline table is empty, the per-item queries are skipped
                        // entirely.
                        if (offlineItemDao.countOf() > 0) {
                            for(ResourceItem resourceItem : content.getResourceItems()) {
                                // The resource id is used as the OfflineItem primary key.
                                OfflineItem offlineItem = offlineItemDao.queryForId(resourceItem.getId());
                                if (offlineItem != null) {
                                    if (offlineItem.isDownloaded()) {
                                        // The flag is only ever set to true, so a downloaded value
                                        // that came from the server is never cleared here.
                                        resourceItem.setDownloaded(true);
                                    }
                                }
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            // Results are handed over through the application keyed by request id, which is why
            // the method returns null.
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), content);
        }
        return null;
    }
}
