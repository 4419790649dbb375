/*
 * Loads the user's root folders and persists them as the single stored session. The JSON array
 * response is mapped into RootFolder objects and returned in a Bundle under PARAM_ROOT_FOLDERS.
 * Every existing SGSession row is deleted and one new session holding the list is created, and it
 * is this row that RequestCameraUploadFolderIdCommand reads when no root folders are held in
 * memory.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.dao.Dao;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.RootFolder;
import com.elrovel.model.RootFoldersResponse;
import com.elrovel.model.SGSession;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

public class RootFoldersCommand extends Command
{

    public static final String ACTION = "action.ROOT_FOLDERS";
    public static final String PARAM_ROOT_FOLDERS = "action.ROOT_FOLDERS";

    public RootFoldersCommand(Context context, Intent intent)
    {
        super(context, intent);
    }

    @Override
    protected URL getUrl() throws MalformedURLException
    {
        return new URL(ServerUrls.getRootFoldersUrl(context));
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException, SQLException
    {
        ObjectMapper mapper = new ObjectMapper();
        RootFoldersResponse[] entities = mapper.readValue(response.bytes(), RootFoldersResponse[].class);
        // When the response yields no array, the list stays empty, but it is still returned and
        // saved.
        ArrayList<RootFolder> rootFolders = new ArrayList<RootFolder>();
        if(entities != null)
        {
            for(int i = 0; i < entities.length; ++i)
            {
                rootFolders.add(new RootFolder(entities[i].getPath(), entities[i].getRootFolderType(), entities[i].getId(), entities[i].getName()));
            }
        }
        Bundle data = new Bundle();
        data.putParcelableArrayList(PARAM_ROOT_FOLDERS, rootFolders);
        app.setRootFolders(true);
        SGSession session = new SGSession();
        session.setRootFolders(rootFolders);
        Dao<SGSession, Integer> sgSessionDao = app.getDatabaseHelper().getSGSessionDao();
        List<SGSession> list = sgSessionDao.queryForAll();
        // Deleting every earlier session before creating the new one leaves exactly one row, so
        // queryForFirst elsewhere reads the latest folders.
        for(SGSession entity : list)
        {
            sgSessionDao.delete(entity);
        }
        // create returns the number of rows inserted; zero or less raises an SQLException instead
        // of returning the data.
        int result = sgSessionDao.create(session);
        if(result <= 0)
        {
            throw new SQLException();
        }
        return data;
    }

    @Override
    protected String getRequestMethod()
    {
        return "GET";
    }

}
