/*
 * Moves a batch of server resources one request at a time. The intent gives parallel lists of
 * resource ids, target folder ids and optional new names, and currentIndexOfResourceToMove picks
 * the entry that getUrl and getRequestBody use. ownExecute runs the base execute for that entry
 * and, on success, records the id and calls itself for the next. A failure stops the chain, and
 * failure results carry the ids already moved.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class MoveResourceCommand extends Command {
    private static final String PARAM_MOVE_MODE = "mode";
    private static final String PARAM_FOLDER_TO_ID = "ParentID";
    private static final String PARAM_MOVE_NAME = "name";
    private static final String PARAM_MOVE_MODE_VALUE = "1";

    public static final String ACTION = "action.MOVE";

    public static final String RESOURCES_FILE_IDS = "resources_file_ids";
    public static final String RESOURCES_FOLDER_TO_IDS = "resources_folder_to_ids";
    public static final String RESOURCES_NEW_FILE_NAMES = "resources_new_file_names";
    public static final String RESOURCES_ALREADY_MOVED = "resources_already_moved";

    private ArrayList<String> resourcesNeedMoveId;
    private ArrayList<String> foldersToIds;
    private ArrayList<String> newFileNames;
    /**
     * Filled only with ids whose move succeeded and that were not the last entry.
     */
    private ArrayList<String> resourcesAlreadyMoved = new ArrayList<String>();

    private int currentIndexOfResourceToMove = 0;

    public MoveResourceCommand(Context context, Intent intent) {
	super(context, intent);
	isOwnExecute = true;
	needParseResponse = false;
	Bundle bundle = getIntent().getExtras();
	resourcesNeedMoveId = bundle.getStringArrayList(RESOURCES_FILE_IDS);
	foldersToIds = bundle.getStringArrayList(RESOURCES_FOLDER_TO_IDS);
	newFileNames = bundle.getStringArrayList(RESOURCES_NEW_FILE_NAMES);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
	// With ids [a, b, c] and index 1, {id} becomes b.
	String url = ServerUrls.getMoveResourcesUrl(context).replace("{id}", resourcesNeedMoveId.get(currentIndexOfResourceToMove));
	return new URL(url);
    }

    @Override
    protected RequestBody getRequestBody() {
	JSONObject jsonObject = new JSONObject();
	try {
	    jsonObject.put(PARAM_FOLDER_TO_ID, foldersToIds.get(currentIndexOfResourceToMove));
	    jsonObject.put(PARAM_MOVE_MODE, PARAM_MOVE_MODE_VALUE);
	    // Names are optional: a null or shorter list leaves out the name field for that entry.
	    if (newFileNames != null && newFileNames.size() > currentIndexOfResourceToMove) {
		jsonObject.put(PARAM_MOVE_NAME, newFileNames.get(currentIndexOfResourceToMove));
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return RequestBody.create(JSON, jsonObject.toString());
    }

    @Override
    protected String getRequestMethod() {
	return "POST";
    }

    @Override
    public void ownExecute() {
	// With three ids, indexes 0 and 1 run with needPostSuccessResult false; only index 2 sets it
	// true.
	if (currentIndexOfResourceToMove == resourcesNeedMoveId.size() - 1) {
	    needPostSuccessResult = true;
	} else {
	    needPostSuccessResult = false;
	}
	// Reset per entry so one resource's retry count does not carry into the next.
	countRetry = 0;
	super.execute();

	// The last entry ends the chain here whatever its outcome, so its id is never added to
	// resourcesAlreadyMoved.
	if (currentIndexOfResourceToMove == resourcesNeedMoveId.size() - 1) {
	    return;
	}
	if (successResult) {
	    if (resourcesNeedMoveId != null && resourcesNeedMoveId.size() > currentIndexOfResourceToMove) {
		resourcesAlreadyMoved.add(resourcesNeedMoveId.get(currentIndexOfResourceToMove));
	    }
	    currentIndexOfResourceToMove++;
	    // Each successful entry adds one level of recursion.
	    ownExecute();
	}
    }

    @Override
    public void postResult(int resultCode, Bundle resultData) {
	// A null bundle is replaced so the already-moved list can be attached; success results pass
	// through unchanged.
	if (resultCode != RESULT_SUCCESSFUL) {
	    if (resultData == null) {
		resultData = new Bundle();
	    }
	    resultData.putStringArrayList(RESOURCES_ALREADY_MOVED, resourcesAlreadyMoved);
	}
	super.postResult(resultCode, resultData);
    }
}
