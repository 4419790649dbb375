/*
 * Requests a page of the user's shares, drops every share of type 3, and stores the rest in the
 * application under the intent's request id. getUrl turns the optional page index, page size and
 * sort expression extras into a query string. readAndConvertDataFromServer parses the reply into
 * ShareContents and returns null, so callers read the result from the application rather than from
 * a Bundle.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.ShareContents;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;

import okhttp3.ResponseBody;

public class ShareContentsCommand extends Command {

    public static final String ACTION = "action.GET_SHARE_CONTENTS";

    public ShareContentsCommand(Context context, Intent intent) {
        super(context, intent);
    }

    public static final String EXTRA_PAGE_INDEX = "pageIndex";
    public static final String EXTRA_PAGE_SIZE = "pageSize";
    public static final String EXTRA_SORT_EXPRESSION = "sortExpression";

    @Override
    protected URL getUrl() throws MalformedURLException {
        // Parameters are collected in a separate builder and appended at the end; no "?" is
        // inserted, and with no extras the URL equals the base URL.
        StringBuilder sb = new StringBuilder(ServerUrls.getShareServiceGetShareContentsUrl(context));
        Integer pageIndex = (Integer) getIntent().getExtras().get(EXTRA_PAGE_INDEX);
        Integer pageSize = (Integer) getIntent().getExtras().get(EXTRA_PAGE_SIZE);
        String sortExpression = (String) getIntent().getExtras().get(EXTRA_SORT_EXPRESSION);
        boolean needAndChar = false;
        StringBuilder parameters = new StringBuilder();
        if (pageIndex != null) {
            parameters.append(EXTRA_PAGE_INDEX).append("=").append(pageIndex);
            // Each written parameter sets needAndChar, so the next one gets an "&". With pageSize
            // 20 and sortExpression "name asc" but no pageIndex, the result is
            // "pageSize=20&sortExpression=name+asc".
            needAndChar = true;
        }
        if (pageSize != null) {
            if(needAndChar){
                parameters.append("&");
            }
            parameters.append(EXTRA_PAGE_SIZE).append("=").append(pageSize);
            needAndChar = true;
        }
        if (sortExpression != null) {
            if(needAndChar){
                parameters.append("&");
            }
            try {
                sortExpression = URLEncoder.encode(sortExpression, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            parameters.append(EXTRA_SORT_EXPRESSION).append("=").append(sortExpression);
        }
        sb.append(parameters);
        return new URL(sb.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody body) throws JsonParseException, JsonMappingException, IOException, SQLException {
        ObjectMapper m = new ObjectMapper();
        ShareContents shareContents = m.readValue(body.bytes(), ShareContents.class);
        if(shareContents!=null){
            // Entries are removed through the iterator to avoid ConcurrentModificationException.
            // getShares() must return a non-null list that supports removal.
            Iterator<ShareResourceItem> iterator = shareContents.getShares().iterator();
            while(iterator.hasNext()) {
                ShareResourceItem shareResourceItem = iterator.next();
                int type = shareResourceItem.getType();

                //skip shares of type 3
                if(type==3) {
                    iterator.remove();
                }
            }
            // The filtered object is stored before logging. The log counts getResourceItems(), not
            // the share list that was just filtered.
            app.addData(CommandProcessExecutor.getRequestId(getIntent()), shareContents);
            if (Config.NEED_LOG && shareContents.getResourceItems() != null) {
                Log.d(this.getClass().getName(), "total count:" + shareContents.getTotalRowCount() + ",current count:" + shareContents.getResourceItems().size());
            }
        }
        return null;
    }
}
