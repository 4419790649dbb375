/*
 * Looks up the id of the camera-upload folder through the search-contents endpoint. getUrl picks a
 * search root (the first root folder's path) and search criteria (the "upload_path" config
 * setting), URL-encodes both and keeps them in fields. It then asks for page 0 of size 1, sorted
 * by name, with filter 0. readAndConvertDataFromServer reuses those encoded fields: it decodes
 * "root/criteria" into a full path and returns the id of the item whose path equals it. getUrl
 * must therefore run on the same instance before the response is read.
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
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.RootFolder;
import com.elrovel.model.SGSession;
import com.elrovel.service.Command;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.Iterator;

import okhttp3.ResponseBody;

public class RequestCameraUploadFolderIdCommand extends Command
{

    public static final String ACTION = "action.REQUEST_CAMERA_UPLOAD_FOLDER_ID";
    public static final String CAMERA_UPLOAD_FOLDER_ID = "EXTRA_CAMERA_UPLOAD_FOLDER_ID";

    /**
     * Written by getUrl in URL-encoded form and read back by readAndConvertDataFromServer; both
     * stay null when no root folder is available.
     */
    private String searchRoot = null;
    private String searchCriteria = null;
    private static final String EXTRA_SEARCH_ROOT = "searchRoot";
    private static final String EXTRA_SEARCH_CRITERIA = "searchCriteria";
    private static final String EXTRA_PAGE_INDEX = "pageIndex";
    private static final String EXTRA_PAGE_SIZE = "pageSize";
    private static final String EXTRA_SORT_EXPRESSION = "sortExpression";
    private static final String EXTRA_FILTER = "filter";

    public RequestCameraUploadFolderIdCommand(Context context, Intent intent)
    {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        Integer pageIndex = 0;
        Integer pageSize = 1;
        String sortExpression = "name";
        Integer filter = 0;
        StringBuilder urlBuffer = new StringBuilder(ServerUrls.getSearchContentsUrl(context));
        // i counts the parameters appended so far, so that '&' goes before every parameter except
        // the first. Parameters follow the getSearchContentsUrl string directly, with no separator
        // before the first one.
        int i = 0;
        // In-memory root folders take precedence; the stored session's are the fallback. Both
        // supply the root's path, which the item paths below start with.
        if(app.getRootFolders() != null && app.getRootFolders().size() > 0)
        {
            searchRoot = app.getRootFolders().get(0).getPath();
            searchCriteria = app.getConfig().getSetting("upload_path");
        }
        else
        {
            try
            {
                // The first stored session, written by RootFoldersCommand, supplies the root
                // folder when none is held in memory.
                SGSession session = app.getDatabaseHelper().getSGSessionDao().queryBuilder().queryForFirst();
                if(session != null && session.getRootFolders() != null && session.getRootFolders().size() > 0)
                {
                    searchRoot = session.getRootFolders().get(0).getPath();
                    searchCriteria = app.getConfig().getSetting("upload_path");                    
                }
            }
            catch(SQLException e)
            {
                // On a database error both fields stay null, so searchCriteria and searchRoot are
                // left out of the URL.
                e.printStackTrace();
            }
        }

        if(searchCriteria != null)
        {
            try
            {
                searchCriteria = URLEncoder.encode(searchCriteria, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            urlBuffer.append(EXTRA_SEARCH_CRITERIA).append("=").append(searchCriteria);
            ++i;
        }
        if(searchRoot != null)
        {
            // Post-increment tests the old count. If criteria was appended (i is 1), this yields
            // "&searchRoot=…" and i becomes 2. If criteria was absent (i is 0), no '&' is added.
            if(i++ != 0)
                urlBuffer.append("&");

            try
            {
                searchRoot = URLEncoder.encode(searchRoot, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            urlBuffer.append(EXTRA_SEARCH_ROOT).append("=").append(searchRoot);
        }
        // pageIndex, pageSize and sortExpression are set to non-null values above, so these three
        // parameters are always appended.
        if(pageIndex != null)
        {
            if(i++ != 0)
                urlBuffer.append("&");
            urlBuffer.append(EXTRA_PAGE_INDEX).append("=").append(pageIndex);
        }
        if(pageSize != null)
        {
            if(i++ != 0)
                urlBuffer.append("&");
            urlBuffer.append(EXTRA_PAGE_SIZE).append("=").append(pageSize);
        }
        if(sortExpression != null)
        {
            if(i++ != 0)
                urlBuffer.append("&");
            try
            {
                sortExpression = URLEncoder.encode(sortExpression, "utf-8");
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            urlBuffer.append(EXTRA_SORT_EXPRESSION).append("=").append(sortExpression);
        }
        // filter is always the last parameter. With criteria "Camera Uploads" and root "/Root",
        // the query reads
        // searchCriteria=Camera+Uploads&searchRoot=%2FRoot&pageIndex=0&pageSize=1&sortExpression=name&filter=0.
        if(i++ != 0)
            urlBuffer.append("&");
        urlBuffer.append(EXTRA_FILTER).append("=").append(filter);
        return new URL(urlBuffer.toString());
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException, SQLException
    {
        Bundle data = new Bundle();
        // searchRoot and searchCriteria were URL-encoded while building the request
        String uploadPath = searchRoot + "/" + searchCriteria;
        if(!TextUtils.isEmpty(searchRoot) && !TextUtils.isEmpty(searchCriteria))
        {
            // The joined string is decoded as a whole; the "/" between the parts is literal, so
            // "%2FRoot/Camera+Uploads" becomes "/Root/Camera Uploads".
            uploadPath = URLDecoder.decode(uploadPath, "utf-8");
        }
        if(response != null)
        {
            ObjectMapper mapper = new ObjectMapper();
            PathResourcesContent content = mapper.readValue(response.bytes(), PathResourcesContent.class);
            // Matching is attempted only when both root and criteria are present.
            if(content != null && content.getResourceItems() != null && !TextUtils.isEmpty(searchRoot) && !TextUtils.isEmpty(searchCriteria))
            {
                for(PathResourceItem item : content.getResourceItems())
                {
                    // Exact, case-sensitive string equality; the first item that matches wins.
                    if(item.getPath().equals(uploadPath))
                    {
                        data.putString(CAMERA_UPLOAD_FOLDER_ID, item.getId());
                        break;
                    }
                }
            }
        }
        // The Bundle has no CAMERA_UPLOAD_FOLDER_ID entry when nothing matched or the response was
        // null.
        return data;
    }

    @Override
    protected String getRequestMethod()
    {
        return "GET";
    }

}
