/*
 * Opens a downloaded resource item, with a progress dialog and a special path for office
 * documents. A download starts when a message carrying a ResourceItem reaches
 * openResourceItemHandler. Subclasses pass download results to handleDownloadFile, which either
 * opens the file through OpenWithService or, for office files, moves it into a per-folder
 * directory first. The move's result comes back through onServiceResult, and only then is the file
 * opened. The request ids, the item and the progress dialog are shared state. They are saved and
 * restored across recreation so that cancelling and late results still match the right request.
 */
package com.elrovel.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.fileservice.OfficeFileWatchService;
import com.elrovel.model.FileItem;
import com.elrovel.model.Folder;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.LocalFileExecutorHelper;
import com.elrovel.service.OfflineHelper;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.OpenWithService;
import com.elrovel.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpenResourceItemFragment extends Fragment implements OnServiceResultListener {

	/**
	 * Bundle keys and a fragment tag, so saved state and the restored progress dialog can be found
	 * again after recreation.
	 */
	protected static final String REQUEST_MOVE_FILE = "request_move_file";
	protected static final String REQUEST_DOWNLOAD_FILE = "request_download_file";
	protected static final String DOWNLOAD_RESOURCE_ITEM = "downloadResourceItem";
	protected static final String FILE_DOWNLOAD_PROGRESS_DIALOG_TAG = "FILE_DOWNLOAD_PROGRESS_DIALOG_TAG";

	protected Folder currentFolder = null;
	/**
	 * Request ids of the running download and move; -1 means none is running, and every check in
	 * this class compares against that value.
	 */
	protected long requestDownloadFile = -1;
	protected long requestMoveFile = -1;
	protected ResourceItem downloadResourceItem;
	protected ProgressFragmentDialog fileDownloadProgressDialog;
	private AlertDialog openWithOfficeDialog;
	private AlertDialog overrideLocalFileDialog;
	/**
	 * The handler keeps only a weak reference, so a queued message does not keep a destroyed
	 * fragment alive; a cleared reference makes the message a no-op.
	 */
	protected Handler openResourceItemHandler = new ElrovelInnerHandler(this);

	static class ElrovelInnerHandler extends Handler {

		WeakReference<OpenResourceItemFragment> mFrag;

		ElrovelInnerHandler(OpenResourceItemFragment frag) {
			mFrag = new WeakReference<OpenResourceItemFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {
			final OpenResourceItemFragment frag = mFrag.get();
			// Only messages whose obj is a ResourceItem start a download; anything else is dropped
			// silently.
			if (frag == null || msg == null || msg.obj == null || !(msg.obj instanceof ResourceItem)) {
				return;
			}

			final ResourceItem resourceItem = (ResourceItem) msg.obj;
			ElrovelApplication.getApplication().getDownloadExecutorHelper().addWeakListener(frag);

			// A "path_to_folder" entry in the message data selects a download into that folder,
			// which is the save-as case; without it the item goes to a temporary download that
			// handleDownloadFile will open.
			if (msg.getData() != null && msg.getData().containsKey("path_to_folder") == true) {
				frag.requestDownloadFile = OfflineHelper.downloadItemToFolder(frag.getActivity(), resourceItem,
						msg.getData().getString("path_to_folder"));
			} else {
				frag.requestDownloadFile = OfflineHelper.downloadTempItem(frag.getActivity(), resourceItem);
			}
			
			// A dialog left from an earlier download is dismissed first, so only the new request
			// has a visible progress dialog.
			if (frag.fileDownloadProgressDialog != null) {
				frag.fileDownloadProgressDialog.dismiss();
			}
			
			frag.downloadResourceItem = resourceItem;
			frag.fileDownloadProgressDialog = ProgressFragmentDialog.newInstance(
					frag.getString(R.string.download_alert_title), resourceItem.getName(),
					FILE_DOWNLOAD_PROGRESS_DIALOG_TAG, (int) resourceItem.getSize(), "%1d/%2d", true, true);
			frag.fileDownloadProgressDialog.setOnCancelListener(frag.cancelListener);
			frag.fileDownloadProgressDialog.show(frag.getActivity().getSupportFragmentManager(),
					FILE_DOWNLOAD_PROGRESS_DIALOG_TAG);
		}
	}

	private static final String PACKAGE_MSOFFICE_WORD = "com.microsoft.office.word";
	private static final String PACKAGE_MSOFFICE_EXCEL = "com.microsoft.office.excel";
	private static final String PACKAGE_MSOFFICE_POWERPOINT = "com.microsoft.office.powerpoint";

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Cancelling the dialog stops the download if one is recorded and unregisters this fragment
	 * from download results. Otherwise it only forgets the move id; the move itself keeps running.
	 */
	protected ProgressFragmentDialog.OnCancelDialogListener cancelListener = new ProgressFragmentDialog.OnCancelDialogListener() {

		@Override
		public void onCancel(DialogInterface dialogInterface, String tag) {
			if (requestDownloadFile != -1) {
				ElrovelApplication app = ElrovelApplication.getApplication();
				app.getDownloadExecutorHelper().cancelRequest(requestDownloadFile);
				app.getDownloadExecutorHelper().removeWeakListener(OpenResourceItemFragment.this);
				requestDownloadFile = -1;
				fileDownloadProgressDialog = null;
				downloadResourceItem = null;
			} else if (requestMoveFile != -1) {
				requestMoveFile = -1;
			}
		}
	};

	@Override
	public void onDestroy() {

		// Dialogs still showing are dismissed before destruction, so they are not left attached to
		// a window that is going away.
		if (null != openWithOfficeDialog && openWithOfficeDialog.isShowing() == true) {
			openWithOfficeDialog.dismiss();
		}

		if (null != overrideLocalFileDialog && overrideLocalFileDialog.isShowing() == true) {
			overrideLocalFileDialog.dismiss();
		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(REQUEST_DOWNLOAD_FILE, requestDownloadFile);
		outState.putLong(REQUEST_MOVE_FILE, requestMoveFile);
		outState.putParcelable(DOWNLOAD_RESOURCE_ITEM, downloadResourceItem);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// reattach the cancel listener to a progress dialog restored by the fragment manager
		Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag(
				FILE_DOWNLOAD_PROGRESS_DIALOG_TAG);
		if (dialog != null && dialog instanceof ProgressFragmentDialog) {
			fileDownloadProgressDialog = (ProgressFragmentDialog) dialog;
			fileDownloadProgressDialog.setOnCancelListener(cancelListener);
			if (Config.NEED_LOG) {
				Log.d(getClass().getName(), "onActivityCreated set progress dialog");
			}
		}

		// After recreation the saved ids are kept only while the executor still reports them as
		// pending. A request that has already finished has nothing left to deliver, so its id
		// drops back to -1.
		if (savedInstanceState != null) {
			requestDownloadFile = savedInstanceState.getLong(REQUEST_DOWNLOAD_FILE, -1);
			requestMoveFile = savedInstanceState.getLong(REQUEST_MOVE_FILE, -1);
			downloadResourceItem = savedInstanceState.getParcelable(DOWNLOAD_RESOURCE_ITEM);
			ElrovelApplication app = ElrovelApplication.getApplication();
			// handle results when paused
			if (requestDownloadFile != -1
					&& app.getDownloadExecutorHelper().isPending(requestDownloadFile) == false) {
				// no pending result and no result to handle reset
				// download flag
				requestDownloadFile = -1;
			} else {
				// This branch is also taken when no download id was saved, so the listener is
				// registered in that case as well.
				app.getDownloadExecutorHelper().addWeakListener(this);
			}

			if (requestMoveFile != -1
					&& app.getCommandProcessExecutorHelper().isPending(requestMoveFile) == false) {
				requestMoveFile = -1;
			}

			// With no download and no move left, a dialog that the fragment manager restored would
			// never be closed, so it is dismissed here.
			if (requestDownloadFile == -1 && requestMoveFile == -1 && fileDownloadProgressDialog != null) {
				fileDownloadProgressDialog.dismiss();
				fileDownloadProgressDialog = null;
			}
		}
	}

	/**
	 * Entry point for download results, which must be called with a live activity. Progress
	 * updates return early and keep the dialog. Success and failure end in dismissLoadingDialog,
	 * except on the office paths, which handle the dialog themselves.
	 */
	protected void handleDownloadFile(int resultCode, Intent data, Bundle resultData) {

		if (getActivity() == null) {
			return;
		}
		ElrovelApplication app = (ElrovelApplication) getActivity().getApplication();

		switch (resultCode) {
			case Command.RESULT_SUCCESSFUL:
				// The download is over, so cancelling the dialog from now on forgets a move.
				requestDownloadFile = -1;
				if (data.getExtras() != null && data.getExtras().containsKey("path_to_folder")) {
					// Do nothing which is aligned to expectations of user in
					// scope of save as
					break;
				}

				String filePath = data.getExtras().getString("extra.FILE_PATH");
				String ext = Utils.getFileExt(filePath);
				File file = new File(filePath);

				// Office handling runs only when the feature is enabled and a current folder is
				// set. The extension picks the matching office app: if it is installed, the file
				// goes to handleOfficeFile; if not, a dialog offers to install it or open the file
				// another way. Any other extension falls through to the generic opener.
				if (Utils.isMsOfficeFeaturesEnabled() && isNeededHandleOfficeFiles()) {
					if (Utils.fileExtIsDoc(ext) == true) {
						if (Utils.isMSOfficeWordInstalled() == true) {
							handleOfficeFile(filePath);
							return;
						} else {
							dismissLoadingDialog();
							showMSOfficeDialog(file, PACKAGE_MSOFFICE_WORD, R.string.msoffice_word_dialog_title,
									R.string.msoffice_word_dialog_body);
							return;
						}
					} else if (Utils.fileExtIsXls(ext)) {
						if (Utils.isMSOfficeExcelInstalled() == true) {
							handleOfficeFile(filePath);
							return;
						} else {
							dismissLoadingDialog();
							showMSOfficeDialog(file, PACKAGE_MSOFFICE_EXCEL, R.string.msoffice_excel_dialog_title,
									R.string.msoffice_excel_dialog_body);
							return;
						}
					} else if (Utils.fileExtIsPpt(ext)) {
						if (Utils.isMSOfficePowerPointInstalled() == true) {
							handleOfficeFile(filePath);
							return;
						} else {
							dismissLoadingDialog();
							showMSOfficeDialog(file, PACKAGE_MSOFFICE_POWERPOINT,
									R.string.msoffice_powerpoint_dialog_title, R.string.msoffice_powerpoint_dialog_body);
							return;
						}
					}
				}

				startActionViewIntent(file);
				break;
			case Command.RESULT_PROGRESS:
				if (fileDownloadProgressDialog != null) {
					int pValue = resultData.getInt("progress_value");
					Log.d("PROGRESS VALUE", "" + pValue);
					fileDownloadProgressDialog.setProgress(pValue);
				}
				return;

			case Command.RESULT_FAILURE:
				app.handleErrors(getActivity(), "action.GET_RESOURCE_CONTENTS", resultData);
				break;
			default:
				break;
		}
		dismissLoadingDialog();
	}

	/**
	 * Ends the download UI. It stops listening for download results, forgets the item and closes
	 * the progress dialog, and it may be called when no dialog exists.
	 */
	private void dismissLoadingDialog() {
		ElrovelApplication app = ElrovelApplication.getApplication();
		app.getDownloadExecutorHelper().removeWeakListener(this);

		// reset file after downloaded
		downloadResourceItem = null;
		if (fileDownloadProgressDialog != null) {
			fileDownloadProgressDialog.dismiss();
			fileDownloadProgressDialog = null;
		}
	}

	/**
	 * Only shows a toast and hands the path to OpenWithService; choosing a viewer is left to that
	 * service.
	 */
	private void startActionViewIntent(File file) {
		if (Config.NEED_LOG) {
			LOG.trace("startActionViewIntent, fileName:" + file.getName());
		}
		Toast.makeText(getActivity(), getResources().getString(R.string.opening_file), Toast.LENGTH_SHORT).show();
		getActivity().startService(OpenWithService.prepareIntent(getActivity(), file.getPath()));
	}

	private void showCannotOpenErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.file_is_not_supported);
		builder.show();
	}

	/**
	 * With a current folder, the file is moved into a subdirectory of its own parent named by a
	 * hash of the folder path. For example, /x/tmp/a.docx goes to /x/tmp/<hash>/a.docx. The dialog
	 * stays open until handleMoveFileResult. Without a folder, the file is opened in place at
	 * once.
	 */
	private void handleOfficeFile(String filePath) {
		File f = new File(filePath);
		LOG.trace("handleOfficeFile : " + filePath);

		if (this.currentFolder != null) {

			String storagePath = f.getParentFile().getAbsolutePath();
			String newDir = currentFolder.getFolderPath();
			String newPath = storagePath + "/" + Utils.generatePathHash(newDir);

			String fileName = f.getName();
			requestMoveFile = LocalFileExecutorHelper.moveFile(getActivity(), storagePath, fileName, newPath,
					newDir, currentFolder.getFolderId());
		} else {
			dismissLoadingDialog();
			startActionViewIntent(f);
		}
	}

	/**
	 * Asks the media scanner to index one path; the completion callback ignores the result.
	 */
	public void refreshGallery(Context ctx, String fileName) {
		MediaScannerConnection.scanFile(ctx, new String[] { fileName }, null,
				new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	private void showMSOfficeDialog(final File file, final String packageName, final int titleId, final int bodyId) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(titleId);
		builder.setMessage(bodyId);
		builder.setPositiveButton(R.string.msoffice_action_install_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// The store app's market: URI is tried first; if no activity can handle it,
					// the same package page is opened as a web URL.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
				} catch (ActivityNotFoundException ex) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
							+ packageName)));
				}
			}
		});
		builder.setNeutralButton(R.string.msoffice_action_open_with, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActionViewIntent(file);
			}
		});
		builder.setNegativeButton(R.string.msoffice_action_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The dialog is kept so onDestroy can dismiss it if it is still showing.
		openWithOfficeDialog = builder.show();
	}

	/**
	 * Offered when a local copy may differ from the server. Update cancels any queued upload of
	 * the local file and re-sends the original message so the handler downloads again. Use local
	 * opens the existing file, and cancel does nothing.
	 */
	protected void updateFileConflictMSOfficeDialog(final Message msg, final File file) {

		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),
				android.R.style.Theme_Holo_Light_Dialog));
		builder.setTitle(R.string.app_name);
		builder.setMessage(R.string.msoffice_overwrite_dialog_body);
		builder.setPositiveButton(R.string.msoffice_action_update, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				handleQueuedFileForceCancel(file);
				openResourceItemHandler.sendMessage(msg);
			}
		});
		builder.setNeutralButton(R.string.msoffice_action_use_local, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActionViewIntent(file);
			}
		});
		builder.setNegativeButton(R.string.msoffice_action_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		overrideLocalFileDialog = builder.show();
	}

	/**
	 * Cancels only the first row found with this path and the queued state; database errors are
	 * printed and otherwise ignored.
	 */
	private void handleQueuedFileForceCancel(File file) {
		FileItem cancelFile;
		try {
			ElrovelApplication app = ElrovelApplication.getApplication();
			cancelFile = app.getDatabaseHelper().getFileItemDao().queryBuilder().where()
					.eq("path", file.getPath()).and().eq("state", FileItem.FILE_ITEM_QUEUED)
					.queryForFirst();
			if (cancelFile != null) {
				app.getBackupHelper().cancelUploadingOfficeFile(cancelFile);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false only when a row of the office-opened upload type exists for this path, is not
	 * queued, and matches the file on disk in both size and last-modified time. A missing row, a
	 * queued row, any mismatch or a database error all give true.
	 */
	protected boolean isNeedToShowDialog(File file) {

		FileItem fileItemFromDb;
		try {
			ElrovelApplication app = ElrovelApplication.getApplication();
			fileItemFromDb = app.getDatabaseHelper().getFileItemDao().queryBuilder().where()
					.eq("uploadType", FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE).and()
					.eq("path", file.getPath()).queryForFirst();

			if (fileItemFromDb != null) {
				if (fileItemFromDb.getState() == FileItem.FILE_ITEM_QUEUED) {
					return true;
				}
				if (fileItemFromDb.getSize() == file.length()
						&& fileItemFromDb.getLastModifiedDate() == file.lastModified()) {
					return false;
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle resultData) {

		// Only the move this fragment started is handled here, recognised by its id and the
		// MOVE_FILE action; download results are not routed through this method.
		if (requestId == requestMoveFile && intent.getAction().equals("action.MOVE_FILE")) {
			handleMoveFileResult(resultCode, resultData);
		}
	}

	private void handleMoveFileResult(int resultCode, Bundle resultData) {
		if (Config.NEED_LOG) {
			LOG.trace("handlerMoveFileResult, resultCode:" + resultCode);
		}

		// The id is cleared before anything else, so a dialog cancel during the rest of this
		// method does not refer to a finished move.
		requestMoveFile = -1;
		dismissLoadingDialog();
		if (resultCode == Command.RESULT_SUCCESSFUL) {
			String newPath = resultData.getString("extra.FILE_NEW_PATH");
			String fileName = resultData.getString("extra.FILE_NAME");
			if (Config.NEED_LOG) {
				LOG.trace("handlerMoveFileResult, fileName:" + fileName);
			}
			// The opened path is rebuilt from the service's new directory and file name.
			// OfficeFileWatchService then gets an add-file-observer request for that same path.
			String filePath = newPath + "/" + fileName;
			File f = new File(filePath);
			startActionViewIntent(f);
			OfficeFileWatchService.startSelfAddFileObserver(getActivity(), filePath);

		} else if (resultCode == Command.RESULT_FAILURE) {
			showCannotOpenErrorDialog();
		}
	}

	/**
	 * Subclasses can override this to turn office handling on or off; by default it depends only
	 * on a current folder being set.
	 */
	protected boolean isNeededHandleOfficeFiles() {
		return (this.currentFolder != null);
	}
}
