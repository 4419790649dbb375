/*
 * Creates the camera upload folder on the server under the user's first root folder. The
 * constructor resolves the parent id and the folder name once. getRequestBody posts them as JSON
 * to the create-folder URL, and readAndConvertDataFromServer returns the new folder's id.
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
import com.elrovel.model.Item;
import com.elrovel.model.RootFolder;
import com.elrovel.model.SGSession;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCameraUploadFolderCommand extends Command {

	public static final String ACTION = "action.CREATE_CAMERA_UPLOAD_FOLDER";

	public static final String CAMERA_UPLOAD_FOLDER_ID = "EXTRA_CAMERA_UPLOAD_FOLDER_ID";

	private static final String PARAM_FOLDER_NAME = "name";

	private static final String PARAM_FOLDER_ID = "parentId";

	/**
	 * Both this field and parentFolderId stay null when no root folder is found in memory or in
	 * the stored session.
	 */
	private String folderName;

	private String parentFolderId;

	public CreateCameraUploadFolderCommand(Context context, Intent intent) {
		super(context, intent);

		// Root folders cached on the application are tried first, and the first stored SGSession
		// row is read only when that list is null or empty.
		ArrayList<RootFolder> rootFolders = app.getRootFolders();

		if (rootFolders != null && rootFolders.size() > 0) {
			parentFolderId = rootFolders.get(0).getId();
			// The folder name is the "upload_path" config setting, used as it is.
			folderName = app.getConfig().getSetting("upload_path");
		} else {
			try {
				SGSession sgSession = app.getDatabaseHelper().getSGSessionDao()
						.queryBuilder().queryForFirst();
				if (sgSession != null && sgSession.getRootFolders() != null
						&& sgSession.getRootFolders().size() > 0) {
					parentFolderId = sgSession.getRootFolders().get(0).getId();
					folderName = app.getConfig().getSetting("upload_path");
				}
			} catch (SQLException e) {
				// A database error leaves both fields null rather than failing construction.
				e.printStackTrace();
			}
		}

	}

	@Override
	protected RequestBody getRequestBody() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Android's JSONObject.put removes a key whose value is null, so when nothing was
			// resolved the body is just {}.
			jsonObject.put(PARAM_FOLDER_ID, parentFolderId);
			jsonObject.put(PARAM_FOLDER_NAME, folderName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return RequestBody.create(JSON,
				jsonObject.toString());
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getCreateFolderUrl(context));
	}

	@Override
	protected String getRequestMethod() {
		return "POST";
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		ObjectMapper mapper = new ObjectMapper();
		Item readDataModel = mapper.readValue(responseBody.bytes(),
				Item.class);
		Bundle data = new Bundle();
		// The id is returned only when it is non-empty; otherwise the Bundle has no
		// CAMERA_UPLOAD_FOLDER_ID entry.
		if (readDataModel != null
				&& !TextUtils.isEmpty(readDataModel.getId())) {
			data.putString(CAMERA_UPLOAD_FOLDER_ID, readDataModel.getId());
		}

		return data;
	}
}
