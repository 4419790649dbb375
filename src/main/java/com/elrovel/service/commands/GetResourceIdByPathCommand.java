/*
 * Looks up a resource id from a path: the PATH extra is URL-encoded into the file-by-path
 * template, fetched with GET, parsed as a ResourceItem, and its id is returned in a Bundle under
 * PARAM_RESOURCE_ID.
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
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class GetResourceIdByPathCommand extends Command {

	public final static String ACTION = "action.GET_RESOURCE_ID_BY_PATH";
	
	public final static String PATH = "param.PATH";
	public final static String PARAM_RESOURCE_ID = "param.RESOURCE_ID";
	
	public GetResourceIdByPathCommand(Context context, Intent intent) {
		super(context, intent);
	}
	
	@Override
	protected String getRequestMethod() {
		return "GET";
	}
	
	@Override
	protected URL getUrl() throws MalformedURLException {
		String encodedPath;
		try {
			// URLEncoder uses form encoding, so "docs/a b.txt" becomes "docs%2Fa+b.txt" and fills
			// a single {path} segment.
			encodedPath = URLEncoder.encode(getIntent().getExtras().getString(PATH), "UTF-8");
			return new URL(ServerUrls.getFileByPathUrl(context).replace("{path}", encodedPath));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only on UnsupportedEncodingException; UTF-8 is a charset every Java platform
		// must support.
		return null;
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {

		ObjectMapper mapper = new ObjectMapper();
		Bundle resultBundle = new Bundle();

		ResourceItem resultResource = mapper.readValue(responseBody.bytes(), ResourceItem.class);

		// An item without an id yields an empty Bundle, so callers must check that the key is
		// present.
		if (resultResource != null && !TextUtils.isEmpty(resultResource.getId())) {
			resultBundle.putString(PARAM_RESOURCE_ID, resultResource.getId());
		}
		
		return resultBundle;
	}
}
