/*
 * Deletes several shares in sequence, one DELETE per share id. Construction reads parallel name
 * and id lists from extras whose keys carry the share_ prefix. ownExecute runs the base execute
 * for the current index; on success it records that id, advances and calls itself again. getUrl
 * substitutes the current id into the share item URL. A failure result carries the ids removed
 * before it.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DeleteShareItemsCommand extends Command {
	
	public static final String ACTION = "action.SHARE_DELETE_ITEMS";
	
	public static final String RESOURCES_NEED_DELETE = "share_resources_need_delete";

	public static final String RESOURCES_NEED_DELETE_ID = "share_resources_need_delete_ids";

	public static final String RESOURCES_ALREADY_DELETED = "share_resources_already_deleted";

	private ArrayList<String> resourcesNeedDelete = new ArrayList<String>();

	private ArrayList<String> resourcesNeedDeleteId = new ArrayList<String>();

	private ArrayList<String> resourcesAlreadyDeleted = new ArrayList<String>();

	/**
	 * Shared position in both lists. It stays fixed during a run because getUrl reads it.
	 */
	private int currentIndexOfResourceToDelete = 0;

	public DeleteShareItemsCommand(Context context, Intent intent) {
		super(context, intent);
		isOwnExecute = true;
		needParseResponse = false;
		Bundle data = getIntent().getExtras();
		resourcesNeedDelete = data.getStringArrayList(RESOURCES_NEED_DELETE);
		resourcesNeedDeleteId = data.getStringArrayList(RESOURCES_NEED_DELETE_ID);
	}
	
	@Override
	protected URL getUrl() throws MalformedURLException {
		String url = ServerUrls.getShareItemUrl(context).replace("{id}",
				resourcesNeedDeleteId.get(currentIndexOfResourceToDelete));
		return new URL(url);
	}
	
	@Override
	public void ownExecute() {
		// The flag is true only on the final index, so the success post is left to the last
		// share's request.
		if(currentIndexOfResourceToDelete == (resourcesNeedDelete.size()-1)){
			needPostSuccessResult = true;
		}else{
			needPostSuccessResult = false;
		}
		// The retry count restarts at zero for each share.
		countRetry = 0;
		super.execute();
		// Returning here means the final id is never added to the deleted list.
		if(currentIndexOfResourceToDelete == (resourcesNeedDelete.size()-1)){
			return;
		}
		// The run stops at the first failure. With ids x, y and z, a failure on y ends the run and
		// reports only x as deleted.
		if (successResult) {
			if(Config.NEED_LOG){
				Log.d(this.getClass().getName(), "resources already deleted,id:"+resourcesNeedDeleteId.get(currentIndexOfResourceToDelete));		
			}
			resourcesAlreadyDeleted.add(resourcesNeedDeleteId.get(currentIndexOfResourceToDelete));
			currentIndexOfResourceToDelete++;
			ownExecute();
		}
	}
	
	@Override
	public void postResult(int code, Bundle data) {
		// put to data should be run before run superclass method
		if(code != RESULT_SUCCESSFUL){
			// Only failure codes get the list, and a Bundle is created when none was given.
			if(data == null){
				data = new Bundle();
			}
			data.putStringArrayList(RESOURCES_ALREADY_DELETED, resourcesAlreadyDeleted);		
		}
		super.postResult(code, data);
	}

	@Override
	protected String getRequestMethod() {
		return "DELETE";
	}

}
