/*
 * Fetches a page of recently used resources from the server and stores it. getUrl builds the query
 * string from the intent's paging, order, filter and sort extras and remembers the filter.
 * readAndConvertDataFromServer parses the JSON with Jackson and flags items that already have a
 * downloaded offline copy. Under a class-wide lock it replaces the cached recent rows for that
 * filter in the database, then hands the parsed content to the application keyed by the request
 * id. The filter field links the two steps, so the cache is only touched after getUrl has parsed a
 * filter.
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
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.RecentResourceItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import okhttp3.ResponseBody;

public class RecentResourcesCommand extends Command {

    public static final String ACTION = "action.GET_RECENT_RESOURCES";

    public static final String EXTRA_PAGE_INDEX = "pageIndex";
    public static final String EXTRA_PAGE_SIZE = "pageSize";
    public static final String EXTRA_REVERSED = "reversed";
    public static final String EXTRA_FILTER = "filter";
    public static final String EXTRA_SORT_EXPRESSION = "sortExpression";
    /**
     * Set by getUrl from the filter extra; null when that extra is absent, which skips the cache
     * step.
     */
    private Integer filter;
    /**
     * Static, so the delete-and-rewrite of cached rows never interleaves between instances of this
     * command.
     */
    private static final Object lock = new Object();

    public RecentResourcesCommand(Context context, Intent intent) {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        StringBuilder urlBuilder = new StringBuilder(ServerUrls.getRecentResourcesUrl(context));
        // Bundle.getInt and getBoolean return 0 and false for missing keys, so pageIndex, pageSize
        // and reversed are never null and always go into the query.
        Integer pageIndex = getIntent().getExtras().getInt(EXTRA_PAGE_INDEX);
        Integer pageSize = getIntent().getExtras().getInt(EXTRA_PAGE_SIZE);
        Boolean reversed = getIntent().getExtras().getBoolean(EXTRA_REVERSED);
        String filter = getIntent().getExtras().getString(EXTRA_FILTER);
        String sortExpression = getIntent().getExtras().getString(EXTRA_SORT_EXPRESSION);
        // No '?' is added here: the joined parameters, e.g.
        // pageIndex=0&pageSize=20&reversed=false, follow getRecentResourcesUrl directly, and
        // values go in without URL encoding.
        boolean isNotFirstParameter = false;
        StringBuilder parameters = new StringBuilder();
        if (pageIndex != null) {
            isNotFirstParameter = true;
            parameters.append(EXTRA_PAGE_INDEX);
            parameters.append("=");
            parameters.append(pageIndex);
        }
        if (pageSize != null) {
            if (isNotFirstParameter) {
                parameters.append("&");
            } else {
                isNotFirstParameter = true;
            }
            parameters.append(EXTRA_PAGE_SIZE);
            parameters.append("=");
            parameters.append(pageSize);
        }
        if (reversed != null) {
            if (isNotFirstParameter) {
                parameters.append("&");
            } else {
                isNotFirstParameter = true;
            }
            parameters.append(EXTRA_REVERSED);
            parameters.append("=");
            parameters.append(reversed);
        }
        if (filter != null) {
            if (isNotFirstParameter) {
                parameters.append("&");
            } else {
                isNotFirstParameter = true;
            }
            parameters.append(EXTRA_FILTER);
            parameters.append("=");
            parameters.append(filter);
            // A non-numeric filter makes Integer.valueOf throw NumberFormatException out of
            // getUrl.
            this.filter = Integer.valueOf(filter);
        }
        if (sortExpression != null) {
            if (isNotFirstParameter) {
                parameters.append("&");
            }
            parameters.append(EXTRA_SORT_EXPRESSION);
            parameters.append("=");
            parameters.append(sortExpression);
        }
        urlBuilder.append(parameters);
        return new URL(urlBuilder.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException,
            SQLException {
        ObjectMapper objectMapper = new ObjectMapper();
        // response.bytes() reads the whole body into memory before Jackson maps it.
        PathResourcesContent content = objectMapper.readValue(response.bytes(), PathResourcesContent.class);
        if (content != null) {
            // checking items on offline
            if (content.getResourceItems() != null && content.getResourceItems().size() > 0) {
                ElrovelApplication application = ElrovelApplication.getApplication();
                Dao<OfflineItem, String> offlineItemDao = application.getDatabaseHelper().getOfflineItemDao();
                if (offlineItemDao != null) {
                    try {
                        // countOf skips the per-item lookups when no offline rows exist.
                        if (offlineItemDao.countOf() > 0) {
                            OfflineItem offlineItem;
                            for (ResourceItem resourceItem : content.getResourceItems()) {
                                offlineItem = offlineItemDao.queryForId(resourceItem.getId());
                                // Only rows flagged as downloaded mark the item; a row still
                                // pending leaves it as parsed.
                                if (offlineItem != null && offlineItem.isDownloaded()) {
                                    resourceItem.setDownloaded(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                // No filter, or filter 5, leaves the cached rows untouched.
                if (filter != null && filter.intValue() != 5) {
                    synchronized (lock) {
                        Dao<RecentResourceItem, String> dao = application.getDatabaseHelper().getRecentResourceItemDao();
                        // Every row for this filter is deleted before the page is written, so the
                        // table then holds only this page for it; a cancel inside either loop
                        // returns with rows partly deleted or written.
                        List<RecentResourceItem> oldItems = dao.queryForEq("filter", filter);
                        if (oldItems != null) {
                            for (RecentResourceItem item : oldItems) {
                                if (isCancelled()) {
                                    return null;
                                }
                                dao.delete(item);
                            }
                        }
                        // Drops the DAO's cached objects so deleted rows are not served from
                        // memory.
                        dao.clearObjectCache();
                        RecentResourceItem item;
                        for (PathResourceItem resourceItem : content.getResourceItems()) {
                            if (isCancelled()) {
                                return null;
                            }
                            item = new RecentResourceItem(resourceItem);
                            item.setFilter(filter);
                            // createOrUpdate inserts new ids and overwrites existing ones.
                            dao.createOrUpdate(item);
                        }
                    }
                }
            }
            // The content is stored under the request id even when the cache step was skipped; the
            // method itself returns no bundle.
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), content);
        }
        return null;
    }
}
