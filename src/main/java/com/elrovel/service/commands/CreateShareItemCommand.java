/*
 * Creates a share for a file and invites recipients by email. The constructor copies the file id,
 * recipient list, message and password out of the intent extras. getRequestBody builds the JSON
 * payload from those plus fixed share options. The parsed ShareResourceItem goes back through the
 * application's per-request data store rather than in the result Bundle.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import java.util.Date;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateShareItemCommand extends Command {

	public static final String ACTION = "action.CREATE_SHARE_ITEM";

	public static final String EXTRA_FILE_ID = "fileId";

	public static final String EXTRA_EMAILS = "sendToEmails";

	private static final String EXTRA_EMAILS_ARRAY = "sendToEmails[]";

	public static final String EXTRA_MESSAGE = "message";

	public static final String EXTRA_PASSWORD = "password";

	public static final String EXTRA_ACCESS_LIMIT = "accessLimit";

	public static final String EXTRA_ACCESS_UNTIL = "accessUntil";

	public static final String EXTRA_ALLOW_UPLOAD = "allowUpload";

	public static final String EXTRA_UPLOAD_NOTIFICATION_EMAILS = "uploadNotificationEmails";

	public static final String EXTRA_UPLOAD_HIDE_CONTENTS = "uploadHideContents";

	public static final String EXTRA_ALLOW_DOWNLOAD = "mediaAllowDownload";

	public static final String EXTRA_ALLOW_COMMENTS = "allowComments";

	private String[] emailsArray;

	private String fileId;

	private String message;

	private String password;

	public CreateShareItemCommand(Context context, Intent intent) {
		super(context, intent);
		needParseResponse = true;
		// Extras are read once here, so getIntent().getExtras() must be non-null when the command
		// is created.
		fileId = (String) getIntent().getExtras().get(EXTRA_FILE_ID);
		emailsArray = getIntent().getExtras().getStringArray(EXTRA_EMAILS);
		message = (String) getIntent().getExtras().get(EXTRA_MESSAGE);
		password = (String) getIntent().getExtras().get(EXTRA_PASSWORD);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		String url = ServerUrls.createShareServiceItemUrl(context);
		return new URL(url);
	}

	@Override
	protected RequestBody getRequestBody() {
		JSONObject jsonObject = new JSONObject();
		JSONArray sendTo = new JSONArray();

		try {
			// The file id is included only when it is non-empty.
			if (!TextUtils.isEmpty(fileId)) {
				jsonObject.put(EXTRA_FILE_ID, fileId);
			}
			// Recipients are copied index by index, and sendToEmails is sent even when it is
			// empty, so no emails gives "sendToEmails":[].
			if (emailsArray != null && emailsArray.length > 0) {
				for (int i = 0; i < emailsArray.length; i++) {
					sendTo.put(i, emailsArray[i]);
				}
			}
			jsonObject.put(EXTRA_EMAILS, sendTo);
			// A null message drops the key, because Android's JSONObject.put removes a name mapped
			// to null.
			jsonObject.put(EXTRA_MESSAGE, message);
			
			// The password key is always present and holds an empty string when no password was
			// given.
			if (!TextUtils.isEmpty(password)) {
				jsonObject.put(EXTRA_PASSWORD, password);
			} else {
				jsonObject.put(EXTRA_PASSWORD, "");
			}
			// The remaining options are fixed: an access limit of -1, an access-until of the epoch
			// Date(0), and upload, download and comments all allowed. Upload contents are not
			// hidden, and the upload notification email list is empty.
			jsonObject.put(EXTRA_ACCESS_LIMIT, -1);
			jsonObject.put(EXTRA_ACCESS_UNTIL, new Date(0));
			jsonObject.put(EXTRA_ALLOW_UPLOAD, true);
			jsonObject.put(EXTRA_UPLOAD_NOTIFICATION_EMAILS, new JSONArray());
			jsonObject.put(EXTRA_UPLOAD_HIDE_CONTENTS, false);
			jsonObject.put(EXTRA_ALLOW_DOWNLOAD, true);
			jsonObject.put(EXTRA_ALLOW_COMMENTS, true);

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
		ObjectMapper mapper = new ObjectMapper();
		ShareResourceItem readDataModel = mapper.readValue(responseBody.bytes(),
				ShareResourceItem.class);
		if(readDataModel != null){
			// The item is stored under the request id that CommandProcessExecutor reads from the
			// intent. Returning null means no Bundle data comes back from this method.
			long requestId = CommandProcessExecutor.getRequestId(getIntent());
			app.addData(requestId, readDataModel);
			if(Config.NEED_LOG && readDataModel != null){
				Log.d(this.getClass().getName(), "share item:" + readDataModel.getName());
			}
		}
		return null;
	}
	
	@Override
	protected String getRequestMethod() {
		return "POST";
	}
}
