/*
 * Creates a folder under a parent folder, both taken from the intent. It posts the name and parent
 * id as JSON to the create-folder URL and returns the new folder's id in a Bundle.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.Item;
import com.elrovel.service.Command;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateFolderCommand extends Command {

	public static final String ACTION = "action.CREATE_FOLDER";

	public static final String NAME = "name";

	/**
	 * Used both as the intent extra key and as the JSON field name, so the caller must store the
	 * parent id under "ParentID"; NAME works the same way.
	 */
	public static final String PARENT_FOLDER_ID = "ParentID";

	public static final String NEW_FOLDER_ID = "EXTRA_NEW_FOLDER_ID";

	public CreateFolderCommand(Context context, Intent intent) {
		super(context, intent);
		needParseResponse = true;
	}

	@Override
	protected RequestBody getRequestBody() {
		JSONObject jsonObject = new JSONObject();
		try {
			// Extras are read when the body is built, not in the constructor. A missing extra
			// gives null, and put with null leaves that key out of the JSON.
			jsonObject.put(PARENT_FOLDER_ID,
					getIntent().getStringExtra(PARENT_FOLDER_ID));
			jsonObject.put(NAME, getIntent().getStringExtra(NAME));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return RequestBody.create(JSON,
				jsonObject.toString());
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		Bundle data = new Bundle();
		// With no body the result is an empty Bundle. A parsed Item with a null id still puts
		// NEW_FOLDER_ID, with a null value.
		if (responseBody != null) {
			ObjectMapper mapper = new ObjectMapper();
			Item readModel = mapper.readValue(responseBody.bytes(), Item.class);
			if (readModel != null) {
				data.putString(NEW_FOLDER_ID, readModel.getId());
			}
		}
		return data;
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return new URL(ServerUrls.getCreateFolderUrl(context));
	}

	@Override
	protected String getRequestMethod() {
		return "POST";
	}

}
