/*
 * Fetches share details for one file: the file id is read from the FILE_ID extra at construction,
 * filled into the share URL template, and the parsed ShareResourceItem is stored in the
 * application's data under this intent's request id instead of being returned.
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
import com.elrovel.model.ShareResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class GetShareItemCommand extends Command {

	public final static String ACTION = "action.GET_SHARE_ITEM";
	
	public final static String FILE_ID = "file_id";
	private String fileId;

	public GetShareItemCommand(Context context, Intent intent) {
		super(context, intent);
		// Read in the constructor, so the intent must carry extras; getExtras() returns null
		// otherwise and this line throws.
		fileId = intent.getExtras().getString(FILE_ID);
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody respBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {
		ObjectMapper mapper = new ObjectMapper();
		
		ShareResourceItem item = mapper.readValue(respBody.bytes(), ShareResourceItem.class);
		if (item != null) {
			// The item is stored under the request id derived from this command's intent, which
			// ties the result to this request.
			app.addData(CommandProcessExecutor.getRequestId(getIntent()), item);
			if (Config.NEED_LOG && item != null) {
				Log.d(getClass().getName(), "share item:" + item.getName());
			}
		}
		
		// Always null; the result travels only through the application's data store.
		return null;
	}
	
	@Override
	protected URL getUrl() throws MalformedURLException {
		String urlStr = ServerUrls.getShareFileUrl(context).replace("{id}", fileId);
		return new URL(urlStr);
	}
}
