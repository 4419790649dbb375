/*
 * Uploads queued file records from the local database to a server, one file at a time, as a
 * long-running command. ownExecute loops: it takes the first queued FileItem, checks the
 * connection and the wifi policy, then handleUploadingFiles either sends a single multipart POST
 * for files under 4096 bytes or runs a resumable session (open, ask for the offset, send parts).
 * Progress flows through onUpdate into one shared bundle posted as RESULT_PROGRESS. A watcher
 * thread, started before the loop and interrupted in its finally block, polls wifi changes and
 * cancel flags every 5 seconds and sets connectionWasAborted, which the part loop checks between
 * parts.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.fileservice.FileInfo;
import com.elrovel.model.FileItem;
import com.elrovel.model.StorageInfo;
import com.elrovel.model.UserSettings;
import com.elrovel.service.BaseExecutor;
import com.elrovel.service.Command;
import com.elrovel.service.http.OnProgressListener;
import com.elrovel.settings.Settings;
import com.elrovel.utils.NetworkUtility;
import com.elrovel.utils.PermissionUtils;
import com.elrovel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements OnProgressListener so each sent part can feed onUpdate, which turns byte counts into
 * a percentage of all files being uploaded.
 */
public class BackupCommand extends Command implements OnProgressListener {
	
	public static final String ACTION = "action.BACKUP";
	
	public static final String EXTRA_PROGRESS_VALUE = "progress_value";
	public static final String EXTRA_UPLOAD_URL = "upload_url";
	
	/**
	 * Outcome codes are put in result bundles under REQUEST_RESULT_CODE and passed to the backup
	 * helper through setStatus; ownExecute reads the code left in requestResult after each upload
	 * attempt.
	 */
	public static final String REQUEST_RESULT_CODE = "requst_result_code";
	public static final int REQUEST_RESULT_NONE = -1;
	public static final int REQUEST_RESULT_SUCCESS = 0;
	public static final int REQUEST_RESULT_INVALID_SERVER_RESPONSE = 1;
	public static final int REQUEST_RESULT_INVALID_SESSION_ID = 2;
	public static final int REQUEST_RESULT_NO_CONNECTION = 3;
	public static final int REQUEST_RESULT_NO_WIFI = 4;
	public static final int REQUEST_RESULT_FAILURE = 5;
	public static final int REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE = 6;
	public static final int REQUEST_RESULT_STORAGE_PERMISSION_DENIED = 7;
	
	private static final int HTTP_STATUS_NO_CONTENT = 204;
	private static final int HTTP_STATUS_OK = 200;
	private static final int HTTP_STATUS_CREATED = 201;
	private static final int HTTP_STATUS_NOT_FOUND = 404;
	private static final int HTTP_STATUS_INTERNAL_SERVER_ERROR = 500;
	
	/**
	 * Compared with file.length() using "<", so a file of exactly 4096 bytes goes the resumable
	 * way.
	 */
	private static final int UPLOAD_FILE_MIN_UNCHUNKED_SIZE = 4096; // not chunked file upload if size < 4kb
	private static final int UPLOAD_FILE_CHUNK_SIZE = 5242880; // 5Mb chunk size for uploading
	
	/**
	 * Milliseconds: 5 seconds between paused retries; SLEEP_DELAY_LONG is 180000 ms, three
	 * minutes, used once retryBackupIndex reaches 3.
	 */
	private static final int SLEEP_DELAY = 5000;
	private static final int SLEEP_DELAY_LONG = 1000*60*3;
	
	/**
	 * Returned by getFileUploadOffset when the server answers 404, apart from the -1 it returns on
	 * other failures; callers test for a negative value first.
	 */
	private static final long ERROR_OFFSET_NOT_FOUND = -404;

	public static final String PARAM_FOLDER_ID = "parentId";
	public static final String PARAM_FOLDER_NAME = "name";
	
	public static final String PARAM_FILE_NAME = "fileName";
	public static final String PARAM_FILE_SIZE = "fileSize";
	public static final String PARAM_FILE_CREATED = "created";
	public static final String PARAM_FILE_MODIFIED = "modified";
	
	public static final int STATUS_RUNNING = 0;
	public static final int STATUS_PAUSED = 1;
	
	/**
	 * Written by the watcher thread and by handleUpdateUserSettings, read by the upload thread
	 * between parts; reset to false at the start of every loop pass.
	 */
	AtomicBoolean connectionWasAborted = new AtomicBoolean(false);
	
	/**
	 * Kept in step with the backup helper through setStatus; the loop uploads only while this is
	 * not STATUS_PAUSED.
	 */
	private int status = STATUS_RUNNING; 
	
	private DateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss"); 
	
	private Thread checkStatusThread;
	
	private Logger LOG = LoggerFactory.getLogger(getClass().getName());
	
	private FileItem currentFileItem;
	/**
	 * Bytes of the current file counted as sent: starts at the server offset for a resumed session
	 * and grows in onUpdate; zeroed at each loop pass.
	 */
	private volatile long currentFileUploadedSize = 0;			
	/**
	 * Sum of bytes of files finished in this run, added to only on REQUEST_RESULT_SUCCESS, so
	 * percentages cover all files, not just the current one.
	 */
	private long currentUploadedFilesSize = 0;
	
	/**
	 * Last percentage posted; onUpdate posts again only when the whole-number value changes.
	 */
	private volatile int progressValue;
	
	/**
	 * Set by the upload methods and read by the switch in ownExecute; a value still at
	 * REQUEST_RESULT_NONE after an attempt is handled like a failure.
	 */
	private int requestResult = REQUEST_RESULT_NONE;
	
	/**
	 * Loaded once by initUserSettings and refreshed in place by handleUpdateUserSettings; null
	 * when no row matches the stored user name.
	 */
	private UserSettings userSettings;
	
	/**
	 * One bundle reused for every progress post, so each post carries the latest
	 * EXTRA_PROGRESS_VALUE.
	 */
	private Bundle progressBundle;
	
	
	public BackupCommand(Context context, Intent intent) {
		super(context, intent);
		traceLog("constructor");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	private void traceLog(String message) {
		if (Config.NEED_LOG) {
			LOG.trace(message);
			Log.d(BackupCommand.class.getSimpleName(), message);
		}
	}

	@Override
	protected URL getUrl() throws MalformedURLException{
		// Each request here builds its own URL from ServerUrls or from the session URL, so this
		// returns null.
		traceLog("getUrl()");
		return null;
	}
	
	/**
	 * Writes the status both here and into the backup helper, which holds the status and code for
	 * readers outside this command.
	 */
	private void setStatus(int status, int resultStatusCode){
		traceLog("setStatus("+status+","+resultStatusCode+")");
		this.status = status;
		app.getBackupHelper().setBackupStatus(status);
		app.getBackupHelper().setBackupStatusCode(resultStatusCode);
		
	}
	
	/**
	 * Counts failed attempts that were not caused by lost connection or wifi; success resets it to
	 * 0. With 5 s sleeps at values 0, 1 and 2, the fourth failure in a row waits three minutes.
	 */
	private int retryBackupIndex = 0;
	
	@Override
	public void ownExecute() {
		traceLog("ownExecute()");
		try {
			// Marks the run as running and clears any earlier code before the first item is read.
			setStatus(STATUS_RUNNING, REQUEST_RESULT_NONE);
			
			currentUploadedFilesSize = 0;
			
			progressBundle = new Bundle();
			
			Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
			
			app.getBackupHelper().updateFilesInCurrentBackupSession(BaseExecutor.getRequestId(getIntent()));
			
			QueryBuilder<FileItem, Integer> queryBuilder = fileItemDao.queryBuilder();
			// Queued items only, uploadType descending, then server file name ascending, one row
			// per query. A success changes the item's state, so the next query returns the next
			// item; a failed item stays queued and is tried again.
			queryBuilder.orderBy("uploadType", false).orderBy("fileNameOnTheServer", true).where().eq("state", FileItem.FILE_ITEM_QUEUED);
			queryBuilder.limit(1L);
			final PreparedQuery<FileItem> prepare = queryBuilder.prepare();
			
			
			// Must run before the watcher starts, since the watcher's handleUpdateUserSettings
			// refreshes this object.
			initUserSettings();
			
			runConnectionStatusThread();
			
			while (!isCancelled()) {
				currentFileUploadedSize = 0;
				
				connectionWasAborted.set(false);
				
				requestResult = REQUEST_RESULT_NONE;
				
				// With false the cancel flags still reset queued items, but the abort flag is
				// never set from here.
				handleUpdateUserSettings(false);
				
				traceLog("backup loop: get FileItem");
				
				// The loop ends here once no queued item is left; requestResult is then
				// REQUEST_RESULT_NONE and the finally block posts success.
				if((currentFileItem = fileItemDao.queryForFirst(prepare)) != null){
					FileItem fileItem = currentFileItem;
					
					traceLog("fileItem state:"+fileItem.getState()+", path:"+fileItem.getPath()+", size:"+fileItem.getSize()+", modified date:"+fileItem.getLastModifiedDate());
					
					boolean hasConnection = NetworkUtility.hasConnection(context);
					
					// Automatic backup items go to the camera uploads folder, so its id is looked
					// up on each pass and created when the lookup fails; an empty id after
					// creation ends the loop.
					if (fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE) {
						traceLog("ownExecute FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE");
						String cameraUploadsId = requestCameraUploadsFolderId();
						if(cameraUploadsId != null) {
							traceLog("ownExecute cameraUploadsId!=null");
							Settings.setCameraUploadsFolderId(context, cameraUploadsId);
						} else {
							traceLog("ownExecute cameraUploadsId==null");
							
							cameraUploadsId = createCameraUploadsFolderId();
							Settings.setCameraUploadsFolderId(context, cameraUploadsId);
							if(TextUtils.isEmpty(cameraUploadsId)) {
								traceLog("ownExecute cameraUploadsId==empty");
								break;
							}
						}
					}
					
					// Wifi is only asked about when some connection exists.
					boolean hasWifi = hasConnection ? NetworkUtility.isWifiConnected(context) : false;
					
					// Pause when there is no connection at all, or when an automatic backup item
					// may not use cellular data and wifi is off; other upload types go over any
					// connection.
					if(!hasConnection || (fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE && !userSettings.isUploadWithCellularData() && !hasWifi)) {
						traceLog("ownExecute:hasConnection:"+hasConnection+" UploadType:"+fileItem.getUploadType()+" isUploadWithCellularData:"+userSettings.isUploadWithCellularData()+" hasWifi:"+hasWifi);
						
						final int resCode;
						if(!hasConnection)
							resCode = REQUEST_RESULT_NO_CONNECTION;
						else
							resCode = REQUEST_RESULT_NO_WIFI;
						
						traceLog("ownExecute: resCode:"+resCode);
						
						if(Config.NEED_LOG){
							if(!hasConnection){
								traceLog("backup request code - no connection");
							}else{
								traceLog("backup request code - no wifi");
							}
						}
						setStatus(STATUS_PAUSED, resCode);
						resultBundle = new Bundle();
						resultBundle.putInt(REQUEST_RESULT_CODE, resCode);
						
						// Whole-run percentage, e.g. 30,000,000 bytes done of 120,000,000 gives
						// 25.
						float percent = ((currentUploadedFilesSize + currentFileUploadedSize) * 100f / app.getBackupHelper().getSizeOfUploadingFiles());
						
						app.getBackupHelper().updateBackupProcessInfo((int) percent);
						
						postResult(RESULT_PAUSED, resultBundle);
						
						// After the sleep the same item is read again on the next pass, since it
						// is still queued.
						Thread.sleep(SLEEP_DELAY);
					} else {
						setStatus(STATUS_RUNNING, REQUEST_RESULT_NONE);
					}
					
					traceLog("ownExec test test here");
					// Paused passes skip the upload and only wait, so the loop polls the
					// connection until it returns.
					if(status != STATUS_PAUSED) {
						
						// request progressBar data
						try{
							app.getBackupHelper().refreshBackupProcessInfo();
							// Any throwable from the upload is caught here, leaving requestResult
							// as last set, which the switch then handles.
							handleUploadingFiles(fileItem);
						}catch(Throwable  e){
							e.printStackTrace();
						}
						
						// REQUEST_RESULT_NONE sits among the failure codes, so an attempt that set
						// no result, such as one stopped by the abort flag or an IOException, is
						// retried like a failure.
						switch(requestResult){
							case REQUEST_RESULT_NONE:
							case REQUEST_RESULT_NO_CONNECTION:
							case REQUEST_RESULT_NO_WIFI:
							case REQUEST_RESULT_FAILURE:
							case REQUEST_RESULT_STORAGE_PERMISSION_DENIED:
							case REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE:
							case REQUEST_RESULT_INVALID_SERVER_RESPONSE:
								traceLog("case REQUEST_RESULT_FAILURE");
								// An abort from the watcher skips the pause post and the sleep, so
								// the loop starts again at once with the state of the moment.
								if (!connectionWasAborted.get()) {
									// Re-sorts a failure by the network state now, e.g. a part
									// that failed because wifi dropped is reported as
									// REQUEST_RESULT_NO_WIFI.
									if(fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE
											&& !userSettings.isUploadWithCellularData() && !NetworkUtility.isWifiConnected(context)){
										requestResult = REQUEST_RESULT_NO_WIFI;
									}else{
										if (!NetworkUtility.hasConnection(context)) {
											requestResult = REQUEST_RESULT_NO_CONNECTION;
										}
									}

									setStatus(STATUS_PAUSED, requestResult);
									resultBundle = new Bundle();
									resultBundle.putInt(REQUEST_RESULT_CODE, requestResult);
									// Only an invalid server response carries the HTTP status code
									// and response message in the bundle.
									if(requestResult == REQUEST_RESULT_INVALID_SERVER_RESPONSE){
										resultBundle.putInt(EXTRA_ERROR_STATUS_CODE, statusCode);
										resultBundle.putString(EXTRA_ERROR_RESPONSE_MESSAGE, responseMessage);
									}
									if(Config.NEED_LOG){
										traceLog("backupRequestResult:"+requestResult+",EXTRA_ERROR_STATUS_CODE:"+statusCode);
										if(responseMessage != null)
											traceLog("EXTRA_RESPONSE_MESSAGE:"+responseMessage);
									}
									
									// refresh progressBar data
									float percent = ((currentUploadedFilesSize + currentFileUploadedSize) * 100f / app.getBackupHelper().getSizeOfUploadingFiles());

									app.getBackupHelper().updateBackupProcessInfo((int) percent);
									
									postResult(RESULT_PAUSED, resultBundle);
									
									// retryBackupIndex is raised after this sleep, so failures one
									// to three wait 5 s and later ones three minutes.
									if (retryBackupIndex >= 3) {
										Thread.sleep(SLEEP_DELAY_LONG);
									} else {
										Thread.sleep(SLEEP_DELAY);
									}
								}
								// Missing storage permission jumps straight to the long delay and
								// skips the count below.
								if(requestResult == REQUEST_RESULT_STORAGE_PERMISSION_DENIED) {
									retryBackupIndex = 3;
									continue;
								}
								// Lost connection or wifi does not count toward the long delay.
								if(requestResult != REQUEST_RESULT_NO_CONNECTION && requestResult != REQUEST_RESULT_NO_WIFI) {
									retryBackupIndex++;
								}
								break;
							case REQUEST_RESULT_SUCCESS:
								traceLog("case REQUEST_RESULT_SUCCESS");
								retryBackupIndex = 0;
								app.getBackupHelper().setBackupResult(true);
								// Adds the finished file's bytes so later percentages start from
								// them; a record deleted for a missing file also ends here, with 0
								// added.
								currentUploadedFilesSize += currentFileUploadedSize;
								break;
							case REQUEST_RESULT_INVALID_SESSION_ID:
								traceLog("case REQUEST_RESULT_INVALUD_SESSION_ID");
								// Returning here also keeps the finally block from posting a
								// success or failure after this result.
								postResult(RESULT_INVALID_SESSION, null);
								return;
						}
						
					}
				}else{
					break;					
				}
			}			
		}catch(SQLException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Interrupting wakes the watcher from its sleep, and its catch ends its loop.
			if(checkStatusThread != null){
				try {
					Log.d("BACKUP_COMMAND", "INTERUPTED HERE!");
					checkStatusThread.interrupt();
				} catch(Throwable e1) {
					e1.printStackTrace();
				}
				finally{
					checkStatusThread = null;
				}
			}
			
			// After a failure code a final RESULT_FAILURE is posted; an empty queue or a failed
			// camera folder step leaves REQUEST_RESULT_NONE and posts RESULT_SUCCESSFUL, with
			// resultBundle as last set, possibly a pause bundle.
			if(!isCancelled() && requestResult != REQUEST_RESULT_NONE && requestResult != REQUEST_RESULT_INVALID_SESSION_ID && requestResult != REQUEST_RESULT_SUCCESS) {
				resultBundle = new Bundle();
				resultBundle.putInt(REQUEST_RESULT_CODE, requestResult);
				postResult(RESULT_FAILURE, resultBundle);
			} else if (!isCancelled() && requestResult != REQUEST_RESULT_INVALID_SESSION_ID) {
				traceLog("backup post result successful");
				postResult(RESULT_SUCCESSFUL, resultBundle);
			}
		}
	}
	
	/**
	 * Picks the upload path for one item: checks storage permission, drops records whose file is
	 * gone, asks the server for free space, then uses startSmallFileUpload or a resumable session
	 * whose URL is stored on the item so a later pass can resume it.
	 */
	private void handleUploadingFiles(FileItem fileItem) {
		traceLog("handleUploadingFiles("+(fileItem != null ? fileItem.getPath() : "null")+")");
		try {
			if (fileItem == null) {
				traceLog("handleUploadingFiles fileItem==null");
				return;
			}

			// Without storage permission it returns before any network request.
			if(!PermissionUtils.hasPermissions(context, AndroidPermissionSet.STORAGE_PERMISSIONS)){
				requestResult = REQUEST_RESULT_STORAGE_PERMISSION_DENIED;
				return;
			}
			
			Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
			
			final FileInfo fileInfo;
			
			fileInfo = Utils.getFileInfoByFileItem(context, fileItem);
			
			if (fileInfo == null) {
				// file not found - remove it from DB
				try{
					fileItemDao.delete(fileItem);
					if(Config.NEED_LOG){
						Log.d(ACTION, "file not exist filePath:"+fileItem.getPath());
					}
					
					// Deleting the record counts as success, so the loop moves on rather than
					// retrying a file that no longer exists.
					requestResult = REQUEST_RESULT_SUCCESS;					
					app.getBackupHelper().refreshBackupProcessInfo();
					return;
					
				}catch(Throwable e){
					e.printStackTrace();
				}
			}

			// Runs the storage query in line with posting turned off; availableFreeSpace stays
			// null unless it succeeds.
			StorageInfoCommand command = new StorageInfoCommand(context, new Intent());
			command.setResultNeedPosted(false);
			command.execute();
			Long availableFreeSpace = null;
			Bundle resultBundle = command.getResultBundle();
			if (resultBundle != null && command.getResultCode() == RESULT_SUCCESSFUL) {
				traceLog("startChunkedUpload StorageInfoCommand RESULT_SUCCESSFUL");
				StorageInfo storageInfo = resultBundle.getParcelable(StorageInfoCommand.STORAGE_INFO_PARCELABLE);
				availableFreeSpace = storageInfo.getAvailable();
			}
			
			final File file= new File(fileInfo.path);
			
			String resumableUploadUrl = fileItem.getResumableUploadId();
			String resumableFolderId = fileItem.getResumableUploadFolderId();
			// Automatic backups always use the camera uploads folder id saved by ownExecute,
			// whatever folder is stored on the item.
			if (fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE) {
				traceLog("handleUploadingFiles FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE");
				resumableFolderId = Settings.getCameraUploadsFolderId(context);
			}
			
			// if file size less than 4kb - use one-request upload algorithm 
			// Without an answer to the storage query the free space is unknown, and the upload
			// goes ahead without the check.
			if (file.length() < UPLOAD_FILE_MIN_UNCHUNKED_SIZE) {
				traceLog("UPLOAD WITHOUT CHUNKS");
				if (availableFreeSpace != null && availableFreeSpace < fileItem.getSize()) {
					traceLog("startChunkedUpload storageInfo.available < fileItem.size");
					requestResult = REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE;
					return;
				}
				startSmallFileUpload(resumableFolderId, file, fileItem);
				return;
			}else{
				traceLog("RESUMABLE UPLOAD");
				// if file doesn't have upload session id - initialize it 
				if (TextUtils.isEmpty(resumableUploadUrl)) {
					if (availableFreeSpace != null && availableFreeSpace < fileItem.getSize()) {
						traceLog("startChunkedUpload storageInfo.available < fileItem.size");
						requestResult = REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE;
						return;
					}
					// Sends the server name for automatic backups and the local name otherwise;
					// returns null on failure, which skips the block below and leaves
					// requestResult at REQUEST_RESULT_NONE.
					resumableUploadUrl = initResumableUpload(resumableFolderId, fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE ? fileItem.getFileNameOnTheServer() : file.getName(), file.length(), fileItem.getLastModifiedDate());
				} 
			}
				
			if (!TextUtils.isEmpty(resumableUploadUrl) && !TextUtils.isEmpty(resumableFolderId)) {
				traceLog("handleUploadingFiles !resumableUploadId !resumableUploadFolderId");
				// The session URL is stored before any part is sent, so an interrupted upload can
				// resume from the server's offset on a later pass.
				fileItem.setResumableUploadId(resumableUploadUrl);
				app.getDatabaseHelper().getFileItemDao().update(fileItem);
					
				final long fileOffset =  getFileUploadOffset(resumableUploadUrl, fileInfo.size);
				if(fileOffset < 0) {
					traceLog("fileUploadOffset not found");
					// 404 means the server no longer knows the session: the stored URL is cleared
					// so the next attempt opens a new one. On -1 the URL is kept and requestResult
					// stays REQUEST_RESULT_NONE.
					if(fileOffset == ERROR_OFFSET_NOT_FOUND) {
						requestResult = REQUEST_RESULT_FAILURE;
						fileItem.setResumableUploadId(null);
						app.getDatabaseHelper().getFileItemDao().update(fileItem);
					} else {
						traceLog("fileUploadOffset ERROR: VALUE is -1");
					}
				}else{
					traceLog("fileUploadOffset found "+fileOffset);
					// Counts bytes the server already has, so a resumed file's progress starts
					// where it stopped.
					currentFileUploadedSize = fileOffset;
					startChunkedUpload(resumableUploadUrl, fileOffset, file, fileItem);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uploads a file under 4096 bytes in one multipart POST after a second free space check; 200
	 * or 201 marks the item backed up, other codes set REQUEST_RESULT_FAILURE.
	 */
	private void startSmallFileUpload(String folderId, File file, FileItem fileItem){
		traceLog("startSmallFileUpload("+folderId+", "+(file != null ? file.getPath() : "null")+", "+(fileItem != null ? fileItem.getPath() : "null")+")");
		StorageInfo storageInfo = null;
		StorageInfoCommand command = new StorageInfoCommand(context, new Intent());
		command.setResultNeedPosted(false);
		command.execute();
		
		Bundle resultBundle = command.getResultBundle();
		
		if (resultBundle != null && command.getResultCode() == RESULT_SUCCESSFUL) {
			traceLog("startSmallFileUpload StorageInfoCommand RESULT_SUCCESSFUL");
			
			storageInfo = resultBundle.getParcelable(StorageInfoCommand.STORAGE_INFO_PARCELABLE);
			if (storageInfo.getAvailable() < fileItem.getSize()) {
				traceLog("startSmallFileUpload account.available < fileItem.size");
				requestResult = REQUEST_RESULT_NOT_ENOUGH_FREE_SPACE;
				return;
			}
		}
		
		if (isCancelled()) {
			traceLog("startSmallFileUpload isCancelled");
			return;
		}
		
		final String uploadUrl = ServerUrls.getUploadUrl(context);
		
		// Uses the file's own modification time, while the resumable path uses the item's stored
		// lastModifiedDate.
		final String fileModifiedDate = getFileModifiedDate(file.lastModified());
		
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(PARAM_FOLDER_ID, folderId);
			jsonObj.put(PARAM_FILE_NAME, fileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE ? fileItem.getFileNameOnTheServer() : file.getName());
			jsonObj.put(PARAM_FILE_SIZE, file.length());
			jsonObj.put(PARAM_FILE_MODIFIED, fileModifiedDate);
			// The created field gets the same timestamp as modified.
			jsonObj.put(PARAM_FILE_CREATED, fileModifiedDate);
			
			traceLog("startSmallFileUpload jsonObj:"+jsonObj.toString());

			// Two form parts: "metadata" with the JSON text and "filedata" with the file contents
			// under the local file name.
			RequestBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("metadata", jsonObj.toString())
					.addFormDataPart("filedata", file.getName(), RequestBody.create(RAW_STREAM, file))
					.build();
			
			final Request request = new Request.Builder()
					.post(requestBody)
					.headers(getMandatoryHeaders())
					.url(uploadUrl)
					.build();
				
			final Response response = app.getOkHttpClient().newCall(request).execute();
			// Only the code is read, so the response is closed at once; the code stays readable.
			response.close();
			
			if (response != null) {
				Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
				
				int resultCode = response.code();
				traceLog("startSmallFileUpload response!=null  resultCode:"+resultCode);
				if(resultCode == HTTP_STATUS_OK || resultCode == HTTP_STATUS_CREATED){
					traceLog("UPLOADING SUCCESS!!!");
					fileItem.setSize(file.length());
					fileItem.setState(FileItem.FILE_ITEM_BACKUPED);
					fileItem.setResumableUploadId(null);
					fileItemDao.update(fileItem);
					requestResult = REQUEST_RESULT_SUCCESS;
					
				}else{
					// 404 and 500 also clear any stored session URL; other failure codes leave it.
					if(resultCode == HTTP_STATUS_NOT_FOUND || resultCode == HTTP_STATUS_INTERNAL_SERVER_ERROR) {
						requestResult = REQUEST_RESULT_FAILURE;
						fileItem.setResumableUploadId(null);
						fileItemDao.update(fileItem);
						traceLog("UPLOADING ERROR!!! HTTP_STATUS_NOT_FOUND or HTTP_STATUS_INTERNAL_SERVER_ERROR");
					} else {
						requestResult = REQUEST_RESULT_FAILURE;
						traceLog("UPLOADING ERROR!!!");
					}
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}		
	}

	private long getFileUploadOffset(String resumableUrl, long fileSize) {
		traceLog("getFileUploadOffset("+resumableUrl+", "+fileSize+")");
		try{
			RequestBody requestBody = RequestBody.create(null, new byte[0]);
			Request request = new Request.Builder()
									.post(requestBody)
									.headers(getMandatoryHeaders())
									.addHeader("Content-Length", String.valueOf(0))
									.addHeader("Content-Range", "bytes */" + fileSize)
									.url(resumableUrl)
									.cacheControl(CacheControl.FORCE_NETWORK)
									.build();
			
			Response response = app.getOkHttpClient().newCall(request).execute();
			// Only the code and headers are read, so the response is closed at once.
			response.close();

			if (response != null) {
				traceLog("getFileUploadOffset response!=null");
				int statusCode = response.code();
				if(statusCode == HTTP_STATUS_NO_CONTENT){
					traceLog("getFileUploadOffset statusCode == HTTP_STATUS_NO_CONTENT");
					if(response.headers() != null && !TextUtils.isEmpty(response.header("Range"))) {
						String header = response.header("Range");
						if(header.equals("*")) {
							return 0;
						} else {
							final int index = header.indexOf("-");
							if (index >= 0) {
								// The value after the first '-' is the last byte held, so one is
								// added to get the next offset; a header with no '-' that is not
								// "*" falls through to -1.
								return Long.valueOf(header.substring(index + 1)) + 1;
							}
						}
					}
				}else if(statusCode == HTTP_STATUS_NOT_FOUND) {
					traceLog("getFileUploadOffset statusCode == HTTP_STATUS_NOT_FOUND");
					return ERROR_OFFSET_NOT_FOUND;
				}
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		traceLog("getFileUploadOffset return -1");
		return -1;
	}

	/**
	 * Sends the file from fileOffset in parts of at most UPLOAD_FILE_CHUNK_SIZE. A 204 means the
	 * server wants more, and 200 or 201 means the file is complete. For a 12,000,000 byte file
	 * from offset 0 the parts are 5242880, 5242880 and 1514240. The abort flag is checked before
	 * each part; an abort ends the upload with no result, and the session is kept for a resume.
	 */
	private void startChunkedUpload(String uploadUrl, long fileOffset, File file, FileItem fileItem){
		traceLog("startChunkedUpload("+uploadUrl+", "+fileOffset+", "+(file != null ? file.getPath() : "null")+", "+(fileItem != null ? fileItem.getPath() : "null")+")");
		
		if(isCancelled()){
			traceLog("startChunkedUpload Cancelled");
			return;
		}
		
		try{
			final Dao<FileItem, Integer> dao = app.getDatabaseHelper().getFileItemDao();
			// Posts the current percentage before the first part, so a resumed upload shows its
			// offset right away.
			int percent = (int) ((currentUploadedFilesSize + currentFileUploadedSize) * 100f / app.getBackupHelper().getSizeOfUploadingFiles());

			if(isCancelled()){
				traceLog("startChunkedUpload Cancelled");
				return;
			}
			
			app.getBackupHelper().updateBackupProcessInfo(percent);
			
			postResult(RESULT_PROGRESS, progressBundle);

			if(!isCancelled()){
				if(!connectionWasAborted.get()){
					final long uploadFileSize = file.length();
					// Starts at the part size so the loop runs at least once; inside it becomes
					// the bytes left, capped at 5242880, and the loop ends when it reaches 0.
					long currentPartSize = UPLOAD_FILE_CHUNK_SIZE;
					while (currentPartSize > 0) {
						if (connectionWasAborted.get()) {
							requestResult = REQUEST_RESULT_NONE;
							return;
						}
						currentPartSize = uploadFileSize - fileOffset;
						if (currentPartSize > UPLOAD_FILE_CHUNK_SIZE) {
							currentPartSize = UPLOAD_FILE_CHUNK_SIZE;
						}
	
						// When the offset already equals the file length no part is sent and
						// requestResult keeps its current value.
						if (currentPartSize > 0) {
							int resultCode = requestChunkedUpload(uploadUrl, file, fileOffset, (int) currentPartSize);
							if(resultCode==HTTP_STATUS_NO_CONTENT){
								traceLog("startChunkedUpload resultCode == HTTP_STATUS_NO_CONTENT");
								fileOffset += currentPartSize;
								// A 204 sets success after each part; a later part's failure code
								// overwrites it.
								requestResult = REQUEST_RESULT_SUCCESS;
								
								onUpdate(currentPartSize);
								// upload next part
							}else{
								if(resultCode == HTTP_STATUS_OK || resultCode == HTTP_STATUS_CREATED){
									traceLog("startChunkedUpload UPLOADING SUCCESS!!!");
									fileItem.setSize(uploadFileSize);
									fileItem.setState(FileItem.FILE_ITEM_BACKUPED);
									fileItem.setResumableUploadId(null);
									dao.update(fileItem);
									requestResult = REQUEST_RESULT_SUCCESS;
									onUpdate(currentPartSize);
									
								} else {
									if(resultCode == HTTP_STATUS_NOT_FOUND || resultCode == HTTP_STATUS_INTERNAL_SERVER_ERROR) {
										requestResult = REQUEST_RESULT_FAILURE;
										fileItem.setResumableUploadId(null);
										dao.update(fileItem);
										traceLog("startChunkedUpload UPLOADING ERROR!!! HTTP_STATUS_NOT_FOUND or HTTP_STATUS_INTERNAL_SERVER_ERROR");
									} else {
										requestResult = REQUEST_RESULT_FAILURE;
										traceLog("startChunkedUpload UPLOADING ERROR!!!");
									}
								}
								// Any code other than 204 ends the upload, including 0 from a
								// failed request, which lands in the plain failure branch and
								// keeps the session URL.
								return;
							}
						}
					}
				}
			}
		}catch(SQLException e){
			e.printStackTrace();
		}catch(Throwable e){
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Sends one part with its byte range, e.g. "bytes 0-5242879/12000000" for the first part of a
	 * 12,000,000 byte file. Returns the HTTP code, or 0 when the request throws IOException.
	 */
	private int requestChunkedUpload(String uploadUrl, File file, long fileOffset, int currentPartSize) {		
		traceLog("requestChunkedUpload("+uploadUrl+(file != null ? file.getPath() : "null")+", "+fileOffset+", "+currentPartSize+")");
		try{			
			final Request request = new Request.Builder()
											.post(new ChunkRequestBody(context, file, fileOffset, currentPartSize))
											.url(uploadUrl)
											.addHeader("Content-Range", "bytes " + fileOffset + "-" + (fileOffset + currentPartSize - 1) + "/" + file.length())
											.addHeader("Content-Length", String.valueOf(currentPartSize))
											.build();			

			final Response response = app.getOkHttpClient().newCall(request).execute();
			// Only the code is read, so the response is closed at once.
			response.close();
			if (response != null) {
				traceLog("requestChunkedUpload RESULT CODE:"+response.code());
				return response.code();
			}
		}catch(IOException e){
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * Synchronized because the loop thread and the watcher thread both call it. For each of the
	 * three cancel flags (all, images, videos) it resets matching queued automatic-backup items of
	 * the current backup request to FILE_ITEM_NONE with backupId -1, refreshes the progress totals
	 * and clears the flag. With checkForPause true and a matching current item it also sets the
	 * abort flag, so the part loop stops before its next part.
	 */
	private synchronized void handleUpdateUserSettings(boolean checkForPause) {
		traceLog("handleUpdateUserSettings("+checkForPause+")");
		
		try {
			app.getDatabaseHelper().getUserSettingsDao().refresh(userSettings);
			Dao<FileItem, Integer> dao = app.getDatabaseHelper().getFileItemDao();
			if(app.getBackupHelper().isCancelUploadAll().get()) {
				traceLog("handleUpdateUserSettings app.getBackupHelper().isCancelUploadAll().get()");
				if (checkForPause && currentFileItem != null && currentFileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE) {
					connectionWasAborted.set(true);
				}
				UpdateBuilder<FileItem, Integer> updateBuilder = dao.updateBuilder();
				updateBuilder.updateColumnValue("state", FileItem.FILE_ITEM_NONE);
				updateBuilder.updateColumnValue("backupId", -1);
				updateBuilder.where().eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE).and().eq("backupId", app.getBackupHelper().getBackupRequestId()).and().eq("state", FileItem.FILE_ITEM_QUEUED);
				updateBuilder.update();
				
				app.getBackupHelper().refreshBackupProcessInfo();
				app.getBackupHelper().setCancelCameraUploadAll(false);
			}
			if(app.getBackupHelper().isCancelUploadImages().get()) {
				traceLog("handleUpdateUserSettings app.getBackupHelper().isCancelUploadImages().get()");
				if (checkForPause && currentFileItem != null && currentFileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE && currentFileItem.getFileType() == FileItem.FileType.Image) {
					connectionWasAborted.set(true);
				}
				UpdateBuilder<FileItem, Integer> updateBuilder = dao.updateBuilder();
				updateBuilder.updateColumnValue("state", FileItem.FILE_ITEM_NONE);
				updateBuilder.updateColumnValue("backupId", -1);
				updateBuilder.where().eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE).and().eq("backupId", app.getBackupHelper().getBackupRequestId()).and().eq("state", FileItem.FILE_ITEM_QUEUED).and().eq("fileType", FileItem.FileType.Image);
				updateBuilder.update();
				
				app.getBackupHelper().refreshBackupProcessInfo();
				app.getBackupHelper().setCancelCameraUploadImages(false);
			}
			if(app.getBackupHelper().isCancelUploadVideos().get()) {
				traceLog("handleUpdateUserSettings app.getBackupHelper().isCancelUploadVideos().get()");
				if (checkForPause && currentFileItem != null && currentFileItem.getUploadType() == FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE && currentFileItem.getFileType() == FileItem.FileType.Video) {
					connectionWasAborted.set(true);
				}
				UpdateBuilder<FileItem, Integer> updateBuilder = dao.updateBuilder();
				updateBuilder.updateColumnValue("state", FileItem.FILE_ITEM_NONE);
				updateBuilder.updateColumnValue("backupId", -1);
				updateBuilder.where().eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE).and().eq("backupId", app.getBackupHelper().getBackupRequestId()).and().eq("state", FileItem.FILE_ITEM_QUEUED).and().eq("fileType", FileItem.FileType.Video);
				updateBuilder.update();
				
				app.getBackupHelper().refreshBackupProcessInfo();
				app.getBackupHelper().setCancelCameraUploadVideos(false);
			}
		} catch (Throwable e1) {
			if(Config.NEED_LOG)
				e1.printStackTrace();
		}
	}


	/**
	 * Request body covering byteCount bytes of the file starting at offset; contentLength reports
	 * byteCount so it matches the Content-Length header set by requestChunkedUpload.
	 */
	public class ChunkRequestBody extends RequestBody {

		private final MediaType	mediaType;
		private final File		file;
		private final long		offset;
		private final int		byteCount;

		public ChunkRequestBody(Context context, File file, long offset, int byteCount) {
			this.file = file;
			// The media type comes from the file path, so each part has the same content type as
			// the whole file.
			mediaType = MediaType.parse(Utils.getMimeType(context, file.getPath()));
			this.offset = offset;
			this.byteCount = byteCount;
		}

		@Override
		public long contentLength() {
			return byteCount;
		}

		@Override
		public MediaType contentType() {
			return mediaType;
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {

			// The whole part, up to 5242880 bytes, is read into memory before being written to the
			// sink.
			final byte[] bytes = new byte[byteCount];
			final RandomAccessFile randomfile = new RandomAccessFile(file, "r");
			randomfile.seek(offset);
			randomfile.read(bytes, 0, byteCount);
			randomfile.close();
			sink.write(bytes);

		}
	}
	
	/**
	 * Opens a resumable session by POSTing the file metadata as JSON; the Location header of the
	 * reply is the session URL used for the offset query and every part. Returns null on
	 * IOException, JSONException or a missing Location.
	 */
	private String initResumableUpload(String folderId, String fileName, long fileSize, long lastModifiedDate) {
		traceLog("initResumableUpload("+folderId+", "+fileName+", "+fileSize+", "+lastModifiedDate+")");
		try {
			final String resumableUrl = ServerUrls.getFileResumableUrl(context);
			final String fileModifiedDate = getFileModifiedDate(lastModifiedDate);
			
			final Request request;
			Request.Builder builder = new Request.Builder();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(PARAM_FOLDER_ID, folderId);
			jsonObj.put(PARAM_FILE_NAME, fileName);
			jsonObj.put(PARAM_FILE_SIZE, fileSize);
			jsonObj.put(PARAM_FILE_MODIFIED, fileModifiedDate);
			jsonObj.put(PARAM_FILE_CREATED, fileModifiedDate);
				
			traceLog("initResumableUpload url:"+resumableUrl+" json:"+jsonObj.toString());
			
			request = builder.post(RequestBody.create(JSON, jsonObj.toString()))
					.headers(getMandatoryHeaders())
					.url(resumableUrl)
					.cacheControl(CacheControl.FORCE_NETWORK)
					.build();
	
			final Response response = app.getOkHttpClient().newCall(request).execute();
			// Only the headers are read, so the response is closed at once.
			response.close();
	
			if (response != null && response.body() != null && response.headers() != null && !TextUtils.isEmpty(response.header("Location"))) {
					
				final String locationUrl = response.header("Location");
				traceLog("initResumableUpload response location:"+locationUrl);
				if (!TextUtils.isEmpty(locationUrl)) {
					// response Location is session id for upload
					
					return locationUrl;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		return null;
	}

	/**
	 * Formats milliseconds as an ISO-8601 UTC time, e.g. 0 gives "1970-01-01T00:00:00Z"; a new
	 * formatter is made on each call.
	 */
	private String getFileModifiedDate(long lastModified) {
		traceLog("getFileModifiedDate("+lastModified+")");
		Date date = new Date(lastModified);

		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		df.setTimeZone(tz);
		return df.format(date);
	}

	/**
	 * Finds the settings row whose user name matches the stored setting and keeps the first match;
	 * any earlier object is dropped first, so a miss leaves null.
	 */
	private void initUserSettings() {
		traceLog("initUserSettings()");
		try {
			Dao<UserSettings, Integer> userSettingsDao = app.getDatabaseHelper().getUserSettingsDao();
			UserSettings settings = new UserSettings();
			settings.setUserName(Settings.get(context, "_usersub"));

			List<UserSettings> userSettingsList = userSettingsDao.queryForMatchingArgs(settings);
			userSettings = null;
			if (userSettingsList != null && userSettingsList.size() > 0)
				userSettings = userSettingsList.get(0);
		} catch (SQLException e) {
			Log.d("SqlError", "initUserSettings: " + e.getMessage());
			e.printStackTrace();
		}
		
	}

	/**
	 * Starts the watcher. Its first pass only records the wifi state; later passes compare against
	 * it, and a change in either direction sets the abort flag so a running part loop stops and
	 * ownExecute retries at once. Each pass also applies cancel flags through
	 * handleUpdateUserSettings(true), then sleeps 5 seconds; an interrupt ends the thread.
	 */
	private void runConnectionStatusThread(){
		traceLog("runConnectionStatusThread()");
		checkStatusThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				boolean hasWifi = false, isFirst = true;
				while(true) {
					if(isFirst) {
						hasWifi = NetworkUtility.isWifiConnected(context);
						isFirst = false;
					} else {
						boolean currentHasWifi = NetworkUtility.isWifiConnected(context);
						if(currentHasWifi != hasWifi) {
							if(Config.NEED_LOG)
								Log.d(getClass().getName(), "change wifi status, try abort connection");
							connectionWasAborted.set(true);
							hasWifi = currentHasWifi;
						}
					}					
					handleUpdateUserSettings(true);
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
				}
			}
		});
		checkStatusThread.start();
	}

	/**
	 * Runs the folder lookup command in line with posting turned off and returns its folder id, or
	 * null when it does not succeed.
	 */
	private String requestCameraUploadsFolderId() {
		traceLog("requestCameraUploadsFolderId()");
		
		Intent intent = new Intent();
		
		RequestCameraUploadFolderIdCommand command = new RequestCameraUploadFolderIdCommand(context, intent);
		command.setResultNeedPosted(false);
		command.execute();		
		if (command.getResultBundle() != null && command.getResultCode() == RESULT_SUCCESSFUL) {
			traceLog("RequestCameraUploadFolderIdCommand RESULT_SUCCESSFUL");
			return command.getResultBundle().getString(RequestCameraUploadFolderIdCommand.CAMERA_UPLOAD_FOLDER_ID);
		}
		return null;
	}
	
	/**
	 * Same pattern as the lookup, using the command that creates the folder; null when creation
	 * does not succeed.
	 */
	private String createCameraUploadsFolderId() {
		traceLog("createCameraUploadsFolderId()");

		Intent intent = new Intent();

		CreateCameraUploadFolderCommand command = new CreateCameraUploadFolderCommand(context, intent);
		command.setResultNeedPosted(false);
		command.execute();		
		if (command.getResultBundle() != null && command.getResultCode() == RESULT_SUCCESSFUL) {
			traceLog("CreateCameraUploadFolderCommand RESULT_SUCCESSFUL");
			return command.getResultBundle().getString(CreateCameraUploadFolderCommand.CAMERA_UPLOAD_FOLDER_ID);
		}
		traceLog("createCameraUploadsFolderId return null");
		return null;
	}

	@Override
	public void onUpdate(long progress) {
		traceLog("onUpdate("+progress+")");
		currentFileUploadedSize += progress;
		long uploadedFileSize = currentUploadedFilesSize + currentFileUploadedSize;
		long uploadingFilesSize = app.getBackupHelper().getSizeOfUploadingFiles();
		
		int tempProgress = (int) (uploadedFileSize * 100f / uploadingFilesSize);
		if(progressValue == tempProgress)
			return;
		
		progressValue = tempProgress;
		
		progressBundle.putInt(EXTRA_PROGRESS_VALUE, progressValue);
		postResult(RESULT_PROGRESS, progressBundle);
	}
	
	@Override
	public boolean isOwnExecute() {
		return true;
	}
}
