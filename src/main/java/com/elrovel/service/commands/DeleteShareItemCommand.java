/*
 * Removes one share with a DELETE to the share item URL, whose {id} placeholder is replaced by the
 * file id from the intent extras. The response body is not parsed.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;

import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;

import java.net.MalformedURLException;
import java.net.URL;

public class DeleteShareItemCommand extends Command {

	public static final String ACTION = "action.DELETE_SHARE_ITEM";

	public static final String EXTRA_FILE_ID = "file_id";
	
	private String fileId;

	public DeleteShareItemCommand(Context context, Intent intent) {
		super(context, intent);
		needParseResponse = false;
		// Read once at construction, then used by getUrl for the {id} substitution.
		fileId = getIntent().getExtras().getString(EXTRA_FILE_ID);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		String url = ServerUrls.getShareItemUrl(context).replace("{id}", fileId);
		return new URL(url);
	}

	@Override
	protected String getRequestMethod() {
		return "DELETE";
	}
}
