/*
 * Starts a file move through the application's command-process helper. The current path, file
 * name, new path and remote folder details are packed into a Bundle and queued under the move
 * action.
 */
package com.elrovel.service;

import android.content.Context;
import android.os.Bundle;

import com.elrovel.application.ElrovelApplication;

public class LocalFileExecutorHelper {
	
	public static long moveFile(Context context, String filePath, String fileName, String newPath, String remoteFolderPath, String remoteFolderId) {
		// Stays 0 when the context is null or the application has no command-process helper, and
		// in that case no request is started.
		long requestId = 0;
		if (context != null) {
			CommandProcessExecutorHelper commandProcessExecutorHelper = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
			if (commandProcessExecutorHelper != null) {
				Bundle data = new Bundle();
				data.putString("extra.FILE_CURRENT_PATH", filePath);
				data.putString("extra.FILE_NAME", fileName);
				data.putString("extra.FILE_NEW_PATH", newPath);
				data.putString("extra.REMOTE_FOLDER_PATH", remoteFolderPath);
				data.putString("extra.REMOTE_FOLDER_ID", remoteFolderId);
				
				// With the pending search enabled, a move requested while another move is still
				// pending returns that earlier id, and these new paths are not sent.
				requestId = commandProcessExecutorHelper.executeCommand("action.MOVE_FILE", data, true);
			}
		}

		return requestId;
	}
	

}
