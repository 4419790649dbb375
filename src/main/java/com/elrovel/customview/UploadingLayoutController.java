/*
 * Shows the state of the camera-media backup as a text line, a progress bar and a status icon
 * inside a RelativeLayout. State arrives three ways: onAttachedToWindow and update() read the
 * application's BackupHelper, a local broadcast with action "scanning_media" carries a
 * "scanning_key" int, and onServiceResult receives command results whose intent action is
 * "action.BACKUP". Attaching looks up the child views, then registers the broadcast receiver and
 * this view as a listener on the command executor, and detaching removes both through onFinish.
 * onAttachedToWindow and update() first load the current user's UserSettings and leave the views
 * untouched when none is found. A click sends the user to the system app settings, the upload
 * settings screen, or the second navigation item.
 */
package com.elrovel.customview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.elrovel.activity.SettingsActivity;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.UserSettings;
import com.elrovel.service.BackupHelper;
import com.elrovel.service.Command;
import com.elrovel.service.CommandProcessExecutorHelper;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.commands.BackupCommand;
import com.elrovel.settings.Settings;
import com.elrovel.utils.PermissionUtils;

import java.sql.SQLException;
import java.util.List;

public class UploadingLayoutController extends RelativeLayout implements OnServiceResultListener {

	/**
	 * Set by initSubViews; null until then. The broadcast receiver and onServiceResult write to
	 * them without null checks, so they rely on onAttachedToWindow having looked them up before
	 * subscribing.
	 */
	private ProgressBar progressBar;
	private TextView progressTextView;
	private ImageView progressStatusIcon;

	public UploadingLayoutController(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
	}

	public UploadingLayoutController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UploadingLayoutController(Context context) {
		super(context);
	}
	
	/**
	 * Routes a click by checking conditions in order: missing storage permissions while a backup
	 * is active opens the system settings for the app; otherwise, camera upload switched off opens
	 * SettingsActivity with the "show_camera_uploading_settings" extra; otherwise, if the host is
	 * an AppCompatActivity, navigation item 1 is selected. Without stored user settings the click
	 * does nothing.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			UserSettings userSettings = loadUserSettings();
			if (userSettings == null) {
				return;
			}

			if (!PermissionUtils.hasPermissions(v.getContext(),AndroidPermissionSet.STORAGE_PERMISSIONS)
					&& ElrovelApplication.getApplication().getBackupHelper().isActive()) {
				PermissionUtils.openApplicationSettings(v.getContext());
			} else if (!userSettings.isCameraUpload()) {
				Intent settingIntent = new Intent(getContext(), SettingsActivity.class);
				settingIntent.putExtra("show_camera_uploading_settings", true);
				getContext().startActivity(settingIntent);
			} else if (getContext() instanceof AppCompatActivity) {
				((AppCompatActivity) getContext()).getSupportActionBar().setSelectedNavigationItem(1);
			}
		}
	};
	
	/**
	 * Builds an example UserSettings holding only the user name stored under the "_usersub" key
	 * and returns the first row ORMLite finds matching it. Returns null when no row matches or the
	 * query throws SQLException, which is only printed; callers treat null as nothing to show.
	 */
	private UserSettings loadUserSettings () {
		
		ElrovelApplication application = ElrovelApplication.getApplication();
		UserSettings userSettings = null; 
		try {
			Dao<UserSettings, Integer> userSettingsDao = application.getDatabaseHelper().getUserSettingsDao();
			UserSettings searchUserSettings = new UserSettings();
			searchUserSettings.setUserName(Settings.get(getContext(), "_usersub"));
			List<UserSettings> userSetList = userSettingsDao.queryForMatchingArgs(searchUserSettings);
			if (userSetList != null && userSetList.size() > 0) {
				userSettings = userSetList.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return userSettings;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The views must be found before subscribing, because a broadcast or result handled
		// afterwards writes straight into these fields.
		initSubViews();
		subscribe();

		ElrovelApplication application = ElrovelApplication.getApplication();
		BackupHelper backupHelper = application.getBackupHelper();
		UserSettings userSettings = loadUserSettings();


		// With no user settings the views keep their layout defaults, but the subscriptions made
		// above stay active.
		if (userSettings == null) {
			return;
		}

		// Syncs once with the scan state at attach time, since LocalBroadcastManager does not
		// replay broadcasts sent before the receiver was registered. A state matching none of the
		// cases leaves the views unchanged.
		int currentScanningStatus = backupHelper.getCurrentScanningState();
		switch (currentScanningStatus) {

			// start scanning
			case BackupHelper.START_SCANNING:
				Log.d(this.getClass().getSimpleName(), "on attached Start scanning");
				progressTextView.setText(R.string.main_page_finding_media);
				progressStatusIcon.setVisibility(View.GONE);
				break;

			// scanning ended, media present
			case BackupHelper.END_SCANNING_MEDIA_PRESENT:

				// Media was found and the backup is running but no file has been counted yet, so
				// the text still says media is being searched for.
				if (backupHelper.isActive() && backupHelper.getCurrentNumberBackupFiles() == 0) {
					Log.d(this.getClass().getSimpleName(), "on attached END_SCANNING_MEDIA_PRESENT");
					progressTextView.setText(R.string.main_page_finding_media);
					progressStatusIcon.setVisibility(View.GONE);
					break;
				}

				// Backup idle: with camera upload on everything counts as uploaded and a tick is
				// shown; with it off an arrow invites the user to enable it and the click listener
				// is set again.
				if (!backupHelper.isActive()) {
					if (userSettings.isCameraUpload()) {
						Log.d(this.getClass().getSimpleName(), "on attached all files uploaded");
						progressTextView.setText(getContext().getText(R.string.main_page_current_no_upload));
						progressBar.setVisibility(View.GONE);
						progressStatusIcon.setVisibility(View.VISIBLE);
						progressStatusIcon.setImageResource(R.drawable.tick);
					} else {
						progressTextView.setText(getContext().getText(R.string.main_page_activate_autoupload));
						progressStatusIcon.setVisibility(View.VISIBLE);
						progressStatusIcon.setImageResource(R.drawable.arrow);
						this.setOnClickListener(onClickListener);
						progressBar.setVisibility(View.GONE);
					}
				} else {
					// Backup running with files counted: only the icon is hidden; text and bar are
					// left for progress results to fill in.
					progressStatusIcon.setVisibility(View.GONE);
				}
				break;

			// scanning ended, nothing found
			case BackupHelper.END_SCANNING_NOTHING_MEDIA:
				progressTextView.setText(R.string.main_page_current_no_upload);
				progressStatusIcon.setVisibility(View.VISIBLE);
				progressStatusIcon.setImageResource(R.drawable.tick);
				break;

			// scanning ended, storage permission denied
			case BackupHelper.END_SCANNING_PERMISSION_DENIED:

				// Builds "<upload failed>. <storage permission denied>"; the same two-part message
				// is built in update, the broadcast receiver and onServiceResult.
				Resources resources = getContext().getResources();
				String error = resources.getString(R.string.main_page_current_upload_failed);
				error +=  ". " + resources.getString(R.string.storage_permission_denied);

				progressTextView.setText(error);
				progressStatusIcon.setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters both subscriptions so a detached view gets no further broadcasts or results.
		onFinish();
	}

    /**
     * Public so update() can look the views up when it runs before attach; the click listener is
     * set on every call.
     */
    public void initSubViews () {
    	progressBar = (ProgressBar) findViewById(R.id.current_upload_progress);
    	progressTextView = (TextView) findViewById(R.id.current_upload_text);
    	progressStatusIcon = (ImageView) findViewById(R.id.upload_status_icon);
    	setOnClickListener(onClickListener);
    }

	public void onFinish() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scanningMediaReceiver);
		unsubscribeBackupProcess();
	}
	
	public void subscribe () {
		
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(scanningMediaReceiver, new IntentFilter("scanning_media"));
		subscribeBackupProcess();
	}
    
    /**
     * Redraws everything from the BackupHelper's current state, split by whether a backup is
     * running. Called from outside and by the receiver on FINISH_BACKUP.
     */
    public void update() {
    	if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "update uploading load controller");
		}

    	if (progressTextView == null || progressBar == null || progressStatusIcon == null) {
    		//not attached to window
    		initSubViews();
    	}
    	
    	UserSettings userSettings = loadUserSettings();
		if (userSettings == null) {
			return;
		}

    	BackupHelper backupHelper = ElrovelApplication.getApplication().getBackupHelper();   	

    	// if backup process not now run start
    	if (!backupHelper.isActive()) {

			if (Config.NEED_LOG) {
				Log.d(this.getClass().getName(), "!backupHelper.isActive()");
			}

			// Idle with camera upload on: the bar is hidden and the text follows the scan state.
			// Here END_SCANNING_MEDIA_PRESENT shows the no-upload text without a tick, while an
			// unknown state adds the tick.
			if (userSettings.isCameraUpload()) {
				progressBar.setVisibility(View.GONE);

				int currentScanningStatus = backupHelper.getCurrentScanningState();

				switch (currentScanningStatus) {

					case BackupHelper.START_SCANNING:
						Log.d(this.getClass().getSimpleName(), "Start scanning");
						progressTextView.setText(R.string.main_page_finding_media);
						progressStatusIcon.setVisibility(View.GONE);
						break;

					case BackupHelper.END_SCANNING_NOTHING_MEDIA:
						progressTextView.setText(R.string.main_page_current_no_upload);
						progressStatusIcon.setVisibility(View.VISIBLE);
						progressStatusIcon.setImageResource(R.drawable.tick);
						break;

					case BackupHelper.END_SCANNING_PERMISSION_DENIED:

						Resources resources = getContext().getResources();
						String error = resources.getString(R.string.main_page_current_upload_failed);
						error +=  ". " + resources.getString(R.string.storage_permission_denied);

						progressTextView.setText(error);
						progressStatusIcon.setVisibility(View.GONE);
						break;

					case BackupHelper.END_SCANNING_MEDIA_PRESENT:
						Log.d(this.getClass().getSimpleName(), "all files uploaded");
						progressTextView.setText(getContext().getText(R.string.main_page_current_no_upload));
						progressStatusIcon.setVisibility(View.GONE);
						break;

					default:
						progressTextView.setText(getContext().getText(R.string.main_page_current_no_upload));
						progressStatusIcon.setVisibility(View.VISIBLE);
						progressStatusIcon.setImageResource(R.drawable.tick);
						break;
				}
			} else {
	    		progressTextView.setText(getContext().getText(R.string.main_page_activate_autoupload));
	    		progressStatusIcon.setVisibility(View.VISIBLE);
	    		progressStatusIcon.setImageResource(R.drawable.arrow);
	    		this.setOnClickListener(onClickListener);
	    		progressBar.setVisibility(View.GONE);
	    	}
    		
    	} else {
    		if (Config.NEED_LOG) {
    			Log.d(this.getClass().getName(), "backupHelper.isActive(), status:" + backupHelper.getBackupStatus());
    		}
    	
    		 // Paused: the message depends on the helper's stored request result code. The waiting
    		 // count is countUploadingFiles - currentNumberBackupFiles + 1, e.g. 10 files while on
    		 // file 4 gives 10 - 4 + 1 = 7, the current file included.
    		 if (backupHelper.getBackupStatus() == BackupCommand.STATUS_PAUSED) {
    			 int currentErrorStatusCode = backupHelper.getBackupStatusCode();
    			int countUploadingFiles = backupHelper.getCountUploadingFiles();
 				int currentNumberBackupFiles = backupHelper.getCurrentNumberBackupFiles();
 				String errorString = null;
 				Resources resources = getContext().getResources();

 				switch (currentErrorStatusCode) {
				case BackupCommand.REQUEST_RESULT_NO_CONNECTION:
					errorString = String.format(resources.getString(R.string.waiting_connection), countUploadingFiles - currentNumberBackupFiles + 1);
					break;
				case BackupCommand.REQUEST_RESULT_NO_WIFI:
					errorString = String.format(resources.getString(R.string.waiting_wifi),countUploadingFiles - currentNumberBackupFiles + 1);
					break;
				case BackupCommand.REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE:
					errorString = resources.getString(R.string.out_of_storage_space);
					break;
				case BackupCommand.REQUEST_RESULT_STORAGE_PERMISSION_DENIED:

					errorString = resources.getString(R.string.main_page_current_upload_failed);
					errorString +=  ". " + resources.getString(R.string.storage_permission_denied);

					break;
					
				// An invalid server response shows the server's own message when the helper kept
				// one, otherwise the generic failure text.
				case BackupCommand.REQUEST_RESULT_INVALID_SERVER_RESPONSE:
					if (backupHelper.getResponseMessage() != null) {
						errorString = backupHelper.getResponseMessage();
					} else {
						errorString = resources.getString(R.string.main_page_current_upload_failed);
					}
					break;

				default:
					errorString = resources.getString(R.string.main_page_current_upload_failed);
					break;
				}
 				
 				progressTextView.setText(errorString);
 				// In the paused branch the icon's visibility is left as it was.
 				progressBar.setVisibility(View.GONE);
    		 } else {
    			// Running: the bar is shown with the helper's progress value only when both counts
    			// are positive; otherwise it is hidden and reset to 0.
    			int progress = backupHelper.getCurrentBackupProgressValue();
    			int currentNumberBackupFiles = backupHelper.getCurrentNumberBackupFiles();
 				int countUploadingFiles = backupHelper.getCountUploadingFiles();

    			progressStatusIcon.setVisibility(View.GONE);
    			if (currentNumberBackupFiles == 0 || countUploadingFiles == 0) {
    				progressBar.setVisibility(View.GONE);
    				progressBar.setProgress(0);
    			} else {
    				progressBar.setVisibility(View.VISIBLE);
    				progressBar.setProgress(progress);
    			}
    			 Resources resources = getContext().getResources();
 				 
 				 // The "current of total" text is written only when both counts are positive, e.g.
 				 // file 3 of 12 formats with (3, 12); otherwise the previous text stays.
 				 if (currentNumberBackupFiles > 0 && countUploadingFiles > 0) {
 					String progressTextFormat = resources.getString(R.string.main_page_current_upload);
 					String progressText = String.format(progressTextFormat,currentNumberBackupFiles, countUploadingFiles);
 					progressTextView.setText(progressText);
 				}
    		 }
    	}
    }
    
    /**
     * Handles scan and finish broadcasts; a missing "scanning_key" extra reads as -1.
     * END_SCANNING_MEDIA_PRESENT only hides the icon, leaving the text to later progress results,
     * and FINISH_BACKUP hands over to update() for a full redraw.
     */
    private BroadcastReceiver scanningMediaReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
        	
			final int scanningType = intent.getIntExtra("scanning_key", -1);
			switch (scanningType) {
				case BackupHelper.START_SCANNING:
					Log.d(this.getClass().getSimpleName(), "Start scanning");
					progressTextView.setText(R.string.main_page_finding_media);
					progressStatusIcon.setVisibility(View.GONE);
					break;
	
				case BackupHelper.END_SCANNING_MEDIA_PRESENT:
					Log.d(this.getClass().getSimpleName(), "END_SCANNING_MEDIA_PRESENT");
					progressStatusIcon.setVisibility(View.GONE);
					break;

				case BackupHelper.END_SCANNING_NOTHING_MEDIA:
					Log.d(this.getClass().getSimpleName(), "END_SCANNING_NOTHING_MEDIA");
					progressTextView.setText(R.string.main_page_current_no_upload);
					progressStatusIcon.setVisibility(View.VISIBLE);
					progressStatusIcon.setImageResource(R.drawable.tick);
					break;

				case BackupHelper.FINISH_BACKUP:
					Log.d(this.getClass().getSimpleName(), "FINISH_BACKUP");
					update();
					break;

				case BackupHelper.END_SCANNING_PERMISSION_DENIED:
					Log.d(this.getClass().getSimpleName(), "END_SCANNING_PERMISSION_DENIED");
					Resources resources = getContext().getResources();
					String error = resources.getString(R.string.main_page_current_upload_failed);
					error +=  ". " + resources.getString(R.string.storage_permission_denied);

					progressTextView.setText(error);
					progressStatusIcon.setVisibility(View.GONE);
					break;
			}
        }
	 };

	/**
	 * Handles backup command results; a null intent, a null action or any action other than
	 * "action.BACKUP" is ignored before any view is touched.
	 */
	@Override
	public void onServiceResult(long taskId, Intent intent, int resultCode,
								Bundle resultData) {

		BackupHelper backupHelper = ElrovelApplication.getApplication().getBackupHelper();

		int countUploadingFiles = 1;
		int currentNumberBackupFiles = 0;
		String errorString = null;

		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals("action.BACKUP") == false) {
				return;
			}
		} else {
			return;
		}
		Resources resources = getContext().getResources();
		switch (resultCode) {
			// Failure: a server message under "errorResponseMessage" wins; otherwise
			// "requst_result_code" is checked for out-of-space, and anything else, including a
			// missing bundle or key read as 0, shows the generic failure text. Both icon and bar
			// are hidden.
			case Command.RESULT_FAILURE:
				if (resultData != null && resultData.containsKey("errorResponseMessage")) {

					errorString = resultData.getString("errorResponseMessage");

				}

				if (errorString != null) {
					progressTextView.setText(errorString);
				} else {
					int errorCode = 0;
					if (resultData != null) {
						errorCode = resultData.getInt("requst_result_code");
					}
					// no space left
					if (errorCode == BackupCommand.REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE) {
						resources = getContext().getResources();
						errorString = resources.getString(R.string.out_of_storage_space);
					}
					if (errorString != null) {
						progressTextView.setText(errorString);
					} else {
						progressTextView.setText(getContext().getText(R.string.main_page_current_upload_failed));
					}
				}
				progressStatusIcon.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				break;

			// Progress: the percentage comes from the bundle's "progress_value", while the file
			// counts for the text come from the BackupHelper rather than the result.
			case Command.RESULT_PROGRESS:
				progressBar.setVisibility(View.VISIBLE);
				progressStatusIcon.setVisibility(View.GONE);
				currentNumberBackupFiles = backupHelper.getCurrentNumberBackupFiles();
				countUploadingFiles = backupHelper.getCountUploadingFiles();

				int progressValue = resultData.getInt("progress_value");
				resources = getContext().getResources();
				String progressTextFormat = resources.getString(R.string.main_page_current_upload);
				String progressText = String.format(progressTextFormat, currentNumberBackupFiles, countUploadingFiles);
				progressTextView.setText(progressText);
				progressBar.setProgress(progressValue);
				break;

			// If nothing to upload
			case Command.RESULT_SUCCESSFUL:
				progressTextView.setText(getContext().getText(R.string.main_page_current_no_upload));
				progressStatusIcon.setVisibility(View.VISIBLE);
				progressStatusIcon.setImageResource(R.drawable.tick);
				progressBar.setVisibility(View.GONE);
				break;

			// Paused: a null bundle leaves the views unchanged. Otherwise the message mirrors
			// update()'s paused branch, but the code and the server message are read from this
			// result instead of the helper; the icon is left as it was.
			case Command.RESULT_PAUSED:

				if (resultData == null) {
					break;
				}

				int currentErrorStatusCode = resultData.getInt("requst_result_code");
				countUploadingFiles = backupHelper.getCountUploadingFiles();
				currentNumberBackupFiles = backupHelper.getCurrentNumberBackupFiles();

				switch (currentErrorStatusCode) {

					case BackupCommand.REQUEST_RESULT_INVALID_SERVER_RESPONSE:

						if (resultData != null && resultData.containsKey("errorResponseMessage")) {
							errorString = resultData.getString("errorResponseMessage");
						} else {
							errorString = resources.getString(R.string.main_page_current_upload_failed);
						}
						break;

					case BackupCommand.REQUEST_RESULT_NO_CONNECTION:
						// Same remaining-file count as in update(): total minus current plus one.
						errorString = String.format(resources.getString(R.string.waiting_connection), countUploadingFiles - currentNumberBackupFiles + 1);
						break;

					case BackupCommand.REQUEST_RESULT_NO_WIFI:
						errorString = String.format(resources.getString(R.string.waiting_wifi),countUploadingFiles - currentNumberBackupFiles + 1);
						break;

					case BackupCommand.REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE:
						errorString = resources.getString(R.string.out_of_storage_space);
						break;

					case BackupCommand.REQUEST_RESULT_STORAGE_PERMISSION_DENIED:

						errorString = resources.getString(R.string.main_page_current_upload_failed);
						errorString +=  ". " + resources.getString(R.string.storage_permission_denied);

						break;

					default:
						errorString = resources.getString(R.string.main_page_current_upload_failed);
						break;
				}

					progressTextView.setText(errorString);
					progressBar.setVisibility(View.GONE);

				break;
		}
	}

	/**
	 * Registers this view for command results; when the application has no executor helper, no
	 * results arrive this way and only the broadcasts and update() change the views.
	 */
	public void subscribeBackupProcess() {
		CommandProcessExecutorHelper executorHelper = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if (executorHelper != null) {
			executorHelper.addWeakListener(this);
		}
	}

	/**
	 * Counterpart of subscribeBackupProcess, called from onFinish on detach.
	 */
	public void unsubscribeBackupProcess() {
		CommandProcessExecutorHelper executorHelper = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if (executorHelper != null) {
			executorHelper.removeWeakListener(this);
		}
	}
}
