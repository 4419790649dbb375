/*
 * Moves the local data of a legacy, name-based account over to the OAuth subject id and deletes
 * the data of every other stored account. It runs its own execution with no HTTP request: for each
 * stored UserSettings row, the one matching the legacy name is renamed to the subject, and its
 * three per-user tables and folders are renamed too; any other row has its folders deleted, its
 * tables dropped and its row removed. Every error is caught and only logged, success is always
 * posted, and the legacy name is then cleared, so a later run finds nothing to migrate.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;
import com.j256.ormlite.table.TableUtils;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.model.FileItem;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.RecentResourceItem;
import com.elrovel.model.UserSettings;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LegacyToOAuthFilesMigrationCommand extends Command{
	public static final String ACTION = "action.LEGACY_TO_OAUTH_MIGRATION";
	
	/**
	 * Both values are read once at construction; later changes to Settings are not seen by this
	 * instance.
	 */
	private String legacyUsername;
	private String userSub;
	
	private Logger LOG = LoggerFactory.getLogger(getClass());

	public LegacyToOAuthFilesMigrationCommand(Context context, Intent intent) {
		super(context, intent);
		legacyUsername = Settings.getLegacyUsername(context);
		userSub = Settings.getUserSub(context);
	}
	
	/**
	 * Does nothing unless NEED_LOG is set; otherwise writes the message to both slf4j trace and
	 * logcat.
	 */
	private void traceLog(String message) {
		if(Config.NEED_LOG) {
			LOG.trace(message);
			Log.d("MigrationCommand", "Trace: " + message);
		}
	}
	
	@Override
	public boolean isOwnExecute() {
		return true;
	}
	
	@Override
	public void ownExecute() {
		
		if(Config.NEED_LOG) {
			traceLog("start ownExecute legacyToOAuthFilesMigrationCommand");
		}
		
		// This is the only cancellation check, so once past it the migration runs to completion.
		if(isCancelled()) {
			return;
		}
		
		// With no legacy name no user data is touched, but success is still posted and the legacy
		// name cleared.
		if (!TextUtils.isEmpty(legacyUsername)) {
			traceLog("LegacyUser: " + legacyUsername);
			List<UserSettings> users = null;
			
			try {
				// A query failure leaves users null, which is handled the same as having no stored
				// users.
				users = ElrovelApplication.getApplication().getDatabaseHelper().getUserSettingsDao().queryForAll();
				
			} catch (SQLException e) {
				if (Config.NEED_LOG) {
					e.printStackTrace();
					traceLog("getUserSettings dao exception");
				}
			} catch (SQLiteException e) {
				if (Config.NEED_LOG) {
					e.printStackTrace();
					traceLog("getUserSettings dao exception");
				}
			}
			
			if (users != null && !users.isEmpty()) {
				for (int i = 0; i < users.size(); i++) {
					traceLog("UserList: " + users.get(i).getUserName());
					UserSettings userSettings = users.get(i);
					// Exact, case-sensitive match; every other stored user is treated as stale and
					// removed.
					if (userSettings.getUserName().equals(legacyUsername)) {
						doLegacyUserMigration(legacyUsername, userSub, userSettings);
					} else {
						removeLegacyUserData(users.get(i));
					}
				}
			}
		}
		
		// Posted even when steps failed, since every failure above is caught.
		postResult(RESULT_SUCCESSFUL, new Bundle());
		
		// Clearing the name makes a later run skip the migration at the emptiness check.
		Settings.setLegacyUsername(context, null);
		
		if(Config.NEED_LOG) {
			traceLog("finish ownExecute legacyToOAuthFilesMigrationCommand");
		}
	}


	private void doLegacyUserMigration(String legacyUserName, String userSub, UserSettings userSettings) {
		// With an empty subject nothing is migrated, yet ownExecute still clears the legacy name.
		if (!TextUtils.isEmpty(userSub) && !TextUtils.isEmpty(legacyUserName)) {
			// Old and new paths are computed from both names before the row is renamed.
			String tempPathForAttachmentsForLegacyUser = Utils.getTempPathForAttachmentsForUser(context, legacyUserName);
			String tempPathForAttachmentsForUserSub = Utils.getTempPathForAttachmentsForUser(context, userSub);
			String userOfflinePathForLegacyUser = Utils.getOfflinePathForUser(context, legacyUserName);
			String userOfflinePathForUserSub = Utils.getOfflinePathForUser(context, userSub);
			String userTempPathForLegacyUser = Utils.getTempPathForUser(context, legacyUserName);
			String userTempPathForUserSub = Utils.getTempPathForUser(context, userSub);
			
			// The row is renamed first; if the update fails, the tables and folders below are
			// still renamed.
			userSettings.setUserName(userSub);
			try {
				ElrovelApplication.getApplication().getDatabaseHelper().getUserSettingsDao().update(userSettings);
			} catch (SQLException e) {
				LOG.trace("User settings update migration error" + userSub + " / " + legacyUserName);
				Log.d("Leg2OauthMigrationCmd", "User settings update migration error" + userSub + " / " + legacyUserName);
				e.printStackTrace();
			}

			// The table names come from the legacyUsername and userSub fields, not from the
			// parameters, so a table name such as FileItem_ plus the legacy name becomes FileItem_
			// plus the subject.
			renameTableAndFolder(tempPathForAttachmentsForLegacyUser, tempPathForAttachmentsForUserSub, "FileItem_");

			renameTableAndFolder(userOfflinePathForLegacyUser, userOfflinePathForUserSub, "OfflineItem_");

			renameTableAndFolder(userTempPathForLegacyUser, userTempPathForUserSub, "RecentResourceItem_");
		}
	}
	
	private void renameTableAndFolder(String oldPath, String newPath, String tablePrefix) {
		
		SQLiteDatabase db = ElrovelApplication.getApplication().getDatabaseHelper().getWritableDatabase();
		
		File oldFile = new File(oldPath);
		File newFile = new File(newPath);
		
		try {
			// ALTER TABLE 'WiKi_old' RENAME TO 'WiKi_New'
			db.execSQL("ALTER TABLE `" + tablePrefix + legacyUsername + "` RENAME TO `" + tablePrefix + userSub + "`");
			
			// Runs only after the ALTER succeeded, so a failed table rename also leaves the folder
			// under its old name.
			if(oldFile.exists()) {
				oldFile.renameTo(newFile);
			}
		} catch(android.database.SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("ALTER TABLE `" + tablePrefix + legacyUsername + "` RENAME TO `" + tablePrefix + userSub + "` dao exception");
			}
		}
	}
	
	private void removeLegacyUserData(UserSettings userSettings) {
		String userProfile = userSettings.getUserName();
		String folderPath = "";
		
		ElrovelApplication application = ElrovelApplication.getApplication();
		ConnectionSource connectionSource = application.getDatabaseHelper().getConnectionSource();
		
		folderPath = Utils.getTempPathForAttachmentsForUser(context, userProfile);
		traceLog("TempPathForAttachmentsForUser: " + folderPath);
		File attachmentsFolder = new File(folderPath);
		deleteRecursive(attachmentsFolder);
		
		// Drop FileItem table
		try {
			// The config is built from FileItem's annotations, then the table name is swapped for
			// this user's suffixed table so the same class maps to each user's table.
			DatabaseTableConfig<FileItem> tableConfig = DatabaseTableConfig.fromClass(connectionSource, FileItem.class);
			tableConfig.setTableName("FileItem_"+userProfile);
			
			// If clearTable throws, dropTable is skipped for this table and the failure is only
			// logged.
			TableUtils.clearTable(connectionSource, tableConfig);
			
			// The true flag makes ORMLite ignore errors from the drop itself.
			TableUtils.dropTable(connectionSource, tableConfig, true);
			traceLog("Try to drop FileItem_"+userProfile);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception FileItem_"+userProfile);
			}
		} catch (SQLiteException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception FileItem_"+userProfile);
			}
		}
		
		folderPath = Utils.getOfflinePathForUser(context, userProfile);
		traceLog("OfflinePathForUser: " + folderPath);
		File offlineFolder = new File(folderPath);
		deleteRecursive(offlineFolder);
		
		// Drop OfflineItem table
		try {
			DatabaseTableConfig<OfflineItem> tableConfig = DatabaseTableConfig.fromClass(connectionSource, OfflineItem.class);
			tableConfig.setTableName("OfflineItem_"+userProfile);
			
			TableUtils.clearTable(connectionSource, tableConfig);
			
			TableUtils.dropTable(connectionSource, tableConfig, true);
			traceLog("Try to drop OfflineItem_"+userProfile);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception OfflineItem_"+userProfile);
			}
		} catch (SQLiteException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception OfflineItem_"+userProfile);
			}
		}
		
		folderPath = Utils.getTempPathForUser(context, userProfile);
		traceLog("TempPathForUser: " + folderPath);
		File tempFolder = new File(folderPath);
		deleteRecursive(tempFolder);
		
		// Drop RecentResourceItem table
		try {
			DatabaseTableConfig<RecentResourceItem> tableConfig = DatabaseTableConfig.fromClass(connectionSource, RecentResourceItem.class);
			tableConfig.setTableName("RecentResourceItem_"+userProfile);
			
			TableUtils.clearTable(connectionSource, tableConfig);
			
			TableUtils.dropTable(connectionSource, tableConfig, true);
			traceLog("Try to drop RecentResourceItem_"+userProfile);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception RecentResourceItem_"+userProfile);
			}
		} catch (SQLiteException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Drop table sql exception RecentResourceItem_"+userProfile);
			}
		}
		
		// Remove UserSettings Row from table
		try {
			// The settings row is deleted last, after its folders and tables.
			application.getDatabaseHelper().getUserSettingsDao().delete(userSettings);
		} catch (SQLException e) {
			if (Config.NEED_LOG) {
				e.printStackTrace();
				traceLog("Delete "+userProfile+" userSettings from table exception");
			}
		}
	}
	
	/**
	 * Depth-first: children go before their parent because File.delete removes only empty
	 * directories.
	 */
	private void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        File[] children = fileOrDirectory.listFiles();
	        // listFiles returns null on an I/O error, in which case the children are skipped and
	        // deleting the directory then fails quietly.
	        if (children != null)
	            for (File child : children)
	                deleteRecursive(child);
	    }
	    
	    traceLog("Delete File: " + fileOrDirectory.getAbsolutePath());
	    fileOrDirectory.delete();
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		// No URL: the work is done in ownExecute, since isOwnExecute returns true.
		return null;
	}

}
