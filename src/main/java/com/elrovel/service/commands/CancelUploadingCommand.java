/*
 * Cancels pending resumable uploads recorded in the local database. ownExecute loads the user's
 * settings and queries every FileItem whose resumableUploadId is set. For each item that current
 * connectivity allows, it sends a DELETE to that id and clears the id in the database. It runs its
 * own requests instead of the base URL flow, which is why getUrl returns null and isOwnExecute
 * returns true.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.elrovel.model.FileItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;
import com.elrovel.utils.NetworkUtility;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CancelUploadingCommand extends Command {

	public static final String ACTION = "action.CANCEL_UPLOADING";

	/**
	 * Loaded by initUserSettings at the start of each ownExecute; null when no row matches the
	 * current user or the lookup fails.
	 */
	private UserSettings userSettings = null;

	protected Logger LOG = LoggerFactory.getLogger(getClass());

	public CancelUploadingCommand(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	public void ownExecute() {

		try {
			initUserSettings();
			Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper()
					.getFileItemDao();
			QueryBuilder<FileItem, Integer> queryBuilder = fileItemDao
					.queryBuilder();
			Where<FileItem, Integer> where = queryBuilder.where();
			where.isNotNull("resumableUploadId");
			List<FileItem> allCancelUploadItems = fileItemDao
					.query(queryBuilder.prepare());

			if (allCancelUploadItems == null
					|| allCancelUploadItems.size() == 0) {
				Bundle data = new Bundle();
				postResult(RESULT_SUCCESSFUL, data);
				return;
			}

			// Connectivity is checked again for each item, so a connection lost midway skips the
			// remaining items and leaves their ids in place for a later run.
			for (FileItem fileItem : allCancelUploadItems) {
				boolean hasAnyConnection = NetworkUtility
						.hasConnection(context);
				boolean hasWifiConnection = false;
				if (hasAnyConnection) {
					hasWifiConnection = NetworkUtility
							.isWifiConnected(context);
				}

				// An item is cancelled only when the device is online and at least one of these
				// holds: the item is not an automatic backup, the user allows cellular uploads, or
				// Wi-Fi is up. For example, an automatic backup item on a cellular-only connection
				// with no user settings row is skipped.
				if (hasAnyConnection
						&& (fileItem.getUploadType() != FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE
								|| (userSettings != null && userSettings.isUploadWithCellularData()) || hasWifiConnection)) {
					cancelUploadId(fileItem);
					// cancelUploadId catches its own IOException, so the id is cleared and saved
					// whatever the DELETE returned.
					fileItem.setResumableUploadId(null);
					fileItemDao.update(fileItem);
				}
			}

			Bundle data = new Bundle();
			postResult(RESULT_SUCCESSFUL, data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void cancelUploadId(FileItem fileItem) {
		try {
			String resumableUploadId = fileItem.getResumableUploadId();
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.delete();
			requestBuilder.headers(getMandatoryHeaders());
			// The stored resumableUploadId is used as the request URL, so it must be a full http
			// or https URL, since OkHttp rejects anything else.
			requestBuilder.url(resumableUploadId);
			requestBuilder.cacheControl(CacheControl.FORCE_NETWORK);

			Request request = requestBuilder.build();

			// The response is closed at once and its status is not checked.
			app.getOkHttpClient().newCall(request).execute().close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initUserSettings() {
		try {
			Dao<UserSettings, Integer> userSettingsDao = app
					.getDatabaseHelper().getUserSettingsDao();
			UserSettings search = new UserSettings();
			// The current user is matched by the user name stored under the "_usersub" setting,
			// and only the first match is used.
			search.setUserName(Settings.get(context, "_usersub"));
			List<UserSettings> foundUsers = userSettingsDao
					.queryForMatchingArgs(search);
			userSettings = null;
			if (foundUsers != null && foundUsers.size() > 0) {
				userSettings = foundUsers.get(0);
			}
		} catch (SQLException e) {
			LOG.trace("initUserSettings: " + e.getMessage());
			e.printStackTrace();
		}
	}

	@Override
	public boolean isOwnExecute() {
		return true;
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		return null;
	}
}
