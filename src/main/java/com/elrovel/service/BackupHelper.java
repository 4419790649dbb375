/*
 * Runs automatic camera-media backup and manual uploads. It queues rows in the local FileItem
 * table and launches an action.BACKUP command through the application's command executor. A scan
 * begins in start, which runs backup on a private worker thread: local media is seeded, old row
 * states are reset and the first page of server resources is requested. onServiceResult hands each
 * page to handleGetResourcesRequest on the worker, which requests further pages until the server
 * total is reached and then calls continueBackupWithMediaList. backupRequestId, -1 when idle, is
 * the active flag, while getResourcesRequestId and isCameraMediaStoring mark a scan in progress;
 * command results update the notification, schedule retries or end the session, and finish resets
 * everything.
 */
package com.elrovel.service;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.AndroidPermissionSet;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.database.DatabaseHelper;
import com.elrovel.dev.R;
import com.elrovel.fileservice.CameraMediaWatchService;
import com.elrovel.fileservice.FileInfo;
import com.elrovel.model.BackupProcess;
import com.elrovel.model.FileItem;
import com.elrovel.model.ResourcesContent;
import com.elrovel.model.UserSettings;
import com.elrovel.service.commands.BackupCommand;
import com.elrovel.settings.Settings;
import com.elrovel.utils.NetworkUtility;
import com.elrovel.utils.PermissionUtils;
import com.elrovel.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each time it launches a command it registers itself as a listener on the command executor, so
 * results come back through onServiceResult. Two separate locks are used. The static LOCK guards
 * the worker's backup run and every check-then-launch of action.BACKUP. Synchronized methods lock
 * on the instance and guard the BackupProcess counters and the status setters.
 */
public class BackupHelper implements OnServiceResultListener {

    /**
     * Passed unchanged as the filter argument of every server resource page request.
     */
    private final int filter = 0;
    /**
     * Items per server resource page. The page requested is allResourceItemsSize / PAGE_SIZE, so
     * once 2500 items have been received the next request is for page 2.
     */
    private static final int PAGE_SIZE = 1000;
    private static final String sortExpression = "modified desc";
    /**
     * 0 when idle; otherwise the last of the START_SCANNING or END_SCANNING_* values set during a
     * scan. It is reset to 0 on a successful backup, and also when cancel-all is raised with no
     * backup active.
     */
    private volatile int currentScanningState = 0;
    /**
     * Local broadcast action sent when a scan starts, when it ends and on finish;
     * EXTRA_SCANNING_KEY carries one of the int constants below.
     */
    public static final String SCANNING_MEDIA = "scanning_media";
    public static final String EXTRA_SCANNING_KEY = "scanning_key";
    public static final int START_SCANNING = 1;
    public static final int END_SCANNING_NOTHING_MEDIA = 2;
    public static final int END_SCANNING_MEDIA_PRESENT = 3;
    public static final int FINISH_BACKUP = 4;
    public static final int END_SCANNING_PERMISSION_DENIED = 5;
    /**
     * Retry delays in milliseconds: 30,000 (30 s) and 600,000 (10 min), chosen by
     * getDelayForRetryBackup.
     */
    public static final long DELAY_AFTER_FIRST_BACKUP_FAILED = 30 * 1000;
    public static final long DELAY_AFTER_SECOND_BACKUP_FAILED = 10 * 60 * 1000;
    /**
     * 0 at first and after a success, 1 after a failure; it selects the retry delay.
     */
    private int retryBackupIndex = 0;
    /**
     * Id of the running action.BACKUP command, or -1 when none is running; isActive() reads only
     * this field.
     */
    private volatile long backupRequestId = -1;
    /**
     * Id of a pending action.CANCEL_UPLOADING command, or -1 when none; finish uses it to avoid
     * sending a second cancel, or to withdraw the pending one.
     */
    private volatile long cancelUploadingRequestId = -1;
    private int currentBackupProgressValue = 0;
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that
     * constructs this object, and that thread must have one. Scan-start broadcasts and retry
     * runnables are posted here; finish removes all its callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Written through synchronized setters and read by plain getters; because the field is
     * volatile, readers on other threads see the latest value without taking the lock.
     */
    private volatile int backupStatus = 0;
    /**
     * Notification counters for the current session: the 1-based index of the file being uploaded,
     * the total bytes, and the total file count. initBackupProcessInfo and
     * refreshBackupProcessInfo recompute them from the database.
     */
    private volatile int currentIndexBackupingFiles;
    private volatile long sizeOfUploadingFiles;
    private volatile int totalCountUploadingFiles;
    /**
     * Cancel flags handed to callers as live objects. The image and video flags can be raised only
     * while a backup is active; finish clears all three.
     */
    private AtomicBoolean isCancelUploadAll = new AtomicBoolean(false);
    private AtomicBoolean isCancelUploadImages = new AtomicBoolean(false);
    private AtomicBoolean isCancelUploadVideos = new AtomicBoolean(false);
    /**
     * Upload path cached by getUploadPath and dropped by finish.
     */
    private String uploadPath;
    /**
     * Shared formatter passed into the database helpers. SimpleDateFormat is not thread-safe, so
     * code running off the worker thread passes a clone.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.ENGLISH);
    /**
     * Static, so every instance of this class shares it.
     */
    private static final Object LOCK = new Object();
    private volatile int backupStatusCode;
    /**
     * Id of the outstanding server resource page request, or -1 when none. While it is set,
     * start(true) and backup(true) treat a scan as running, and onServiceResult ignores resource
     * results that carry any other id.
     */
    private volatile long getResourcesRequestId = -1;
    /**
     * Running count of resource items received across the pages of the current scan; it is reset
     * to 0 before the first page is requested.
     */
    private volatile int allResourceItemsSize = 0;
    /**
     * In-memory copy of the single progress row. It stays null until initBackupProcessInfo finds
     * or creates the row while a backup is active, and clearBackupProcessInfo sets it back to
     * null.
     */
    private BackupProcess backupProcess;
    private Dao<BackupProcess, Long> backupProcessDao;
    /**
     * Server error text from the last paused backup result; cleared on success and by finish.
     */
    private String responseMessage;
    private Context context;

    private Logger LOG = LoggerFactory.getLogger(getClass().getName());

    /**
     * Writes only when Config.NEED_LOG is on, logging both to SLF4J at trace level and to the
     * Android debug log, tagged with BackupCommand's simple class name.
     */
    private void tracelog(String message) {
        if(Config.NEED_LOG) {
            LOG.trace(message);
            Log.d(BackupCommand.class.getSimpleName(), message);
        }
    }

    /**
     * Keeps the given context for broadcasts, settings lookups and service starts.
     */
    public BackupHelper(Context context) {
        super();
        tracelog("constructor");
        this.context = context;
        loadUserSettings();
    }

    private HandlerThread workerThread;

    /**
     * Creates the thread and its Handler only when none exists, so repeated calls reuse the same
     * worker until closeWorkerThread drops it.
     */
    private void initWorkerThread() {
        tracelog("initWorkerThread()");
        if (workerThread == null) {
            workerThread = new HandlerThread(getClass().getSimpleName());
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
    }

    /**
     * Drops queued tasks first, then nulls both fields before quitting, so that a later
     * initWorkerThread builds a fresh thread. The interrupt lets running code that checks
     * isInterrupted, such as backup and the page loop, stop early.
     */
    private void closeWorkerThread() {
        tracelog("closeWorkerThread()");
        if(workerThread != null) {
            workerHandler.removeCallbacksAndMessages(null);
            final HandlerThread thread = workerThread;
            workerThread = null;
            workerHandler = null;
            thread.quit();
            thread.interrupt();
        }
    }


    private Handler workerHandler;


    /**
     * Built once from the first root folder's path, a slash and the upload_path config setting;
     * root /R with setting Camera gives /R/Camera. It returns null while the command executor is
     * missing, the user is not authorized or no root folders exist. A null is not cached, so a
     * later call tries again.
     */
    public String getUploadPath() {
        if (uploadPath == null) {
            ElrovelApplication app = ElrovelApplication.getApplication();
            if(app.getCommandProcessExecutorHelper() != null && Settings.isUserAuthorized(context)) {
                tracelog("BackupHelper getUploadPath getRootFolders size:" + app.getRootFolders().size());
                if (app.getRootFolders() != null && app.getRootFolders().size() > 0) {
                    if (uploadPath == null) {
                        uploadPath = app.getRootFolders().get(0).getPath() + "/" + app.getConfig().getSetting("upload_path");
                    }
                }
            }
        }
        tracelog("getUploadPath() : " + uploadPath );
        return uploadPath;
    }


    /**
     * Lets UI code read the current scan state without waiting for a SCANNING_MEDIA broadcast.
     */
    public int getCurrentScanningState() {
        tracelog("getCurrentScanningState()");
        return currentScanningState;
    }

    public String getResponseMessage() {
        tracelog("getResponseMessage()");
        return responseMessage;
    }

    /**
     * Returns the first settings row whose user name matches the stored _usersub value. It returns
     * null when nothing matches or the query throws SQLException, and callers treat null as a
     * reason to stop.
     */
    private UserSettings loadUserSettings() {
        tracelog("loadUserSettings()");
        UserSettings userSettings = null;
        ElrovelApplication app = ElrovelApplication.getApplication();
        try {
            final Dao<UserSettings, Integer> dao = app.getDatabaseHelper().getUserSettingsDao();
            UserSettings criteria = new UserSettings();
            criteria.setUserName(Settings.get(context, "_usersub"));
            List<UserSettings> usersSettings = dao.queryForMatchingArgs(criteria);
            if(usersSettings != null && usersSettings.size() > 0) {
                tracelog("loadUserSettings usersSettings != null && usersSettings.size() > 0");
                userSettings = usersSettings.get(0);
            }
        } catch(java.sql.SQLException e) {
            e.printStackTrace();
        }
        return userSettings;
    }


    /**
     * Same as start(true): does nothing while a backup, a resource scan or a media store is
     * already running.
     */
    public void start() {
        tracelog("start()");
        start(true);
    }

    /**
     * With checkIsActive false, the busy test is skipped, and any worker tasks and any pending
     * resource request are dropped before the new run. backup repeats the same test on the worker,
     * because state can change between posting the task and running it.
     */
    public void start(final boolean checkIsActive) {
        tracelog("start(" + checkIsActive + ")");
        tracelog("start, checkIsActive:" + checkIsActive + ", getResourcesRequestId:" +
                getResourcesRequestId + ",isActive:" + isActive() + ",isCameraMediaStoring:" + isCameraMediaStoring);
        // Proceeds when a context exists and either the busy test is off or nothing is running: no
        // active backup, no pending resource request and no media store.
        if (context != null && !(checkIsActive && (isActive() || getResourcesRequestId != -1 || isCameraMediaStoring))) {
            // Recreating the worker discards tasks queued on the old one and interrupts its
            // thread.
            closeWorkerThread();
            if (getResourcesRequestId != -1) {
                tracelog("cancelRequest,getResourcesRequestId:" + getResourcesRequestId);
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(getResourcesRequestId);
                getResourcesRequestId = -1;
            }
            initWorkerThread();
            workerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        tracelog("start,before LOCK");
                        // Serializes this run with the LOCK-guarded launch blocks in upload and
                        // addFiles. Java monitors are reentrant, so the nested LOCK in
                        // continueBackupWithMediaList does not block this thread.
                        synchronized(LOCK) {
                            tracelog("start,after LOCK");
                            Thread thread = Thread.currentThread();
                            // If closeWorkerThread interrupted this thread before the task ran,
                            // the backup is skipped.
                            if(thread != null && !thread.isInterrupted()) {
                                long startTime = System.currentTimeMillis();
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                backup(checkIsActive);
                                long endTime = System.currentTimeMillis();
                                tracelog("start backup time:" + (endTime - startTime));
                            } else {
                                tracelog("current thread is interrupted");
                            }
                        }
                    } catch(Throwable e) {
                        if(Config.NEED_LOG) {
                            e.printStackTrace();
                            tracelog("throwable in backup start" + e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Three cases. Raising the flag while a backup is active lets the running scan and upload see
     * it. Clearing it always works. Raising it with no backup active leaves the flag unset;
     * instead the scan is stopped by recreating the worker, cancelling the resource request and
     * resetting the scan state. Any raise also sends action.CANCEL_UPLOADING, and its result stops
     * the foreground service.
     */
    public void setCancelCameraUploadAll(final boolean cancel) {
        tracelog("setCancelCameraUploadAll,cancel:" + cancel + ",isActive:" + isActive());
        if (isActive() && cancel == true) {
            tracelog("setCancelCameraUploadAll isActive() && cancel");
            isCancelUploadAll.set(cancel);
        } else if (cancel == false) {
            tracelog("setCancelCameraUploadAll !cancel");
            isCancelUploadAll.set(cancel);
        } else if (isActive() == false && cancel == true) {
            tracelog("setCancelCameraUploadAll !isActive() && cancel");
            closeWorkerThread();
            if (getResourcesRequestId != -1) {
                tracelog("setCancelCameraUploadAll getResourcesRequestId != -1");
                ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(getResourcesRequestId);
            }
            getResourcesRequestId = -1;
            currentScanningState = 0;
        }

        if (cancel) {
            tracelog("setCancelCameraUploadAll cancel");
            // The returned id is kept so that finish can avoid sending a second cancel, or can
            // withdraw this one.
            cancelUploadingRequestId = ElrovelApplication.getApplication().getCommandProcessExecutorHelper().executeCommand("action.CANCEL_UPLOADING", new Bundle(), false);
        }
    }

    /**
     * The flag can be raised only while a backup is active and can always be cleared; a raise with
     * no backup running is ignored.
     */
    public void setCancelCameraUploadImages(final boolean cancel) {
        tracelog("setCancelCameraUploadImages(" + cancel + ")");
        if (isActive() && cancel == true) {
            isCancelUploadImages.set(cancel);
        } else if (cancel == false) {
            isCancelUploadImages.set(cancel);
        }
    }

    /**
     * Same rule as the image flag, applied to videos.
     */
    public void setCancelCameraUploadVideos(final boolean cancel) {
        tracelog("setCancelCameraUploadVideos(" + cancel + ")");
        if (isActive() && cancel == true) {
            isCancelUploadVideos.set(cancel);
        } else if (cancel == false) {
            isCancelUploadVideos.set(cancel);
        }
    }

    /**
     * Returns the flag object itself, so a holder sees later set calls and the reset done by
     * finish.
     */
    public AtomicBoolean isCancelUploadAll() {
        tracelog("isCancelUploadAll()");
        return isCancelUploadAll;
    }

    public AtomicBoolean isCancelUploadImages() {
        tracelog("isCancelUploadImages()");
        return isCancelUploadImages;
    }

    public AtomicBoolean isCancelUploadVideos() {
        tracelog("isCancelUploadVideos()");
        return isCancelUploadVideos;
    }

    /**
     * Can be null after closeWorkerThread until the next initWorkerThread.
     */
    public Handler getWorkerHandler() {
        tracelog("getWorkerHandler()");
        return workerHandler;
    }


    /**
     * Runs on the worker thread. The files are first marked FILE_ITEM_QUEUED with the current
     * backupRequestId, which is -1 when no backup is running. A new action.BACKUP is launched only
     * when none is active; otherwise the running backup is left to pick the files up. The progress
     * counters are refreshed in both cases.
     */
    public void upload(final List<FileInfo> listFileInfo, final String uploadPath, final String uploadFolderId, final short uploadType) {
        tracelog("upload(size:" + ((listFileInfo != null) ? listFileInfo.size() : "null") + ", " + uploadPath + ", " + uploadFolderId + ", " + uploadType + ")");
        initWorkerThread();
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ElrovelApplication app = ElrovelApplication.getApplication();
                    // Rows are queued before the launch check, so they exist whether or not a new
                    // command starts.
                    app.getDatabaseHelper().updateFileItems(listFileInfo, FileItem.FILE_ITEM_QUEUED, backupRequestId, uploadPath, uploadFolderId, uploadType, null);
                    refreshBackupProcessInfo();
                    final CommandProcessExecutorHelper commandProcessHelper = app.getCommandProcessExecutorHelper();
                    if(commandProcessHelper != null &&
                            Settings.isUserAuthorized(context)) {
                        tracelog("BackupHelper upload getRootFolders size:" + app.getRootFolders().size());
                        if (app.getRootFolders() != null && app.getRootFolders().size() > 0) {
                            Bundle bundle = new Bundle();
                            bundle.putString("upload_url", ServerUrls.getUploadUrl(context));
                            synchronized(LOCK) {
                                // isActive is checked again under LOCK so that two launchers
                                // cannot both start a command. The interrupt check skips the
                                // launch on a worker that finish or start has just replaced.
                                if(!isActive() && (Thread.currentThread() == null || Thread.currentThread().isInterrupted() == false)) {
                                    // The old progress row is cleared before the new id is set;
                                    // initBackupProcessInfo then builds a fresh row for that id.
                                    clearBackupProcessInfo();
                                    backupRequestId = commandProcessHelper.executeCommand("action.BACKUP", bundle, true);
                                    tracelog("upload start backup request id:" + backupRequestId);
                                    // Registering here makes the results of the command just
                                    // launched reach onServiceResult.
                                    app.getCommandProcessExecutorHelper().addWeakListener(BackupHelper.this);
                                    initBackupProcessInfo();
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    if(Config.NEED_LOG) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Runs on the caller's thread, not the worker. It acts only when camera upload is on and
     * either cellular upload is allowed or Wi-Fi is connected. Each file whose hash key has no row
     * yet is stored as a queued automatic-backup row and may launch a backup. Files already known,
     * in any state, are skipped, so no file is queued twice this way.
     */
    public void addFiles(final List<FileInfo> fileInfoList) {
        tracelog("addFiles(size:" + ((fileInfoList != null) ? fileInfoList.size() : "null") + ")");
        UserSettings userSettings = loadUserSettings();
        if(userSettings != null && userSettings.isCameraUpload()) {
            if(userSettings.isUploadWithCellularData() ||
                    NetworkUtility.isWifiConnected(context)) {
                ElrovelApplication app = ElrovelApplication.getApplication();
                DatabaseHelper helper = app.getDatabaseHelper();
                try {
                    CommandProcessExecutorHelper commandProcessHelper = app.getCommandProcessExecutorHelper();
                    if(getUploadPath() != null){
                        for (FileInfo cameraMediaInfo : fileInfoList){
                            FileItem criteria = new FileItem();
                            if(getUploadPath() != null) {
                                // The hash key is the String hashCode of the upload path followed
                                // by the file path: path /R/Camera and file /dcim/a.jpg hash the
                                // string /R/Camera/dcim/a.jpg. getCameraMediaToBackup uses the
                                // same formula, so both methods find the same row.
                                criteria.setHashKey((getUploadPath() + cameraMediaInfo.path.toString()).hashCode());
                                List<FileItem> fileItems = app.getDatabaseHelper().getFileItemDao().queryForMatchingArgs(criteria);
                                tracelog("add File, uri:" + cameraMediaInfo.uri + ",hashcode:" + criteria.getHashKey() + "," + ((fileItems != null) ? ",fileItems.size():" + fileItems.size() : ""));
                                if ((fileItems == null || fileItems.size() <= 0) && commandProcessHelper != null && Settings.isUserAuthorized(context)) {
                                    tracelog("BackupHelper addFiles getRootFolders size:" + app.getRootFolders().size());
                                    if (app.getRootFolders().size() > 0) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("upload_url", ServerUrls.getUploadUrl(context));
                                        // a copy, as the worker thread may be using the formatter
                                        FileItem updatedFileItem = helper.updateFileItem(cameraMediaInfo, FileItem.FILE_ITEM_QUEUED, backupRequestId, getUploadPath(), null, FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE, (DateFormat) formatter.clone());
                                        if(updatedFileItem != null) {
                                            refreshBackupProcessInfo();
                                            synchronized(LOCK) {
                                                // The network condition is checked again inside
                                                // LOCK, because it may have changed since the check
                                                // at the top of the method.
                                                if(isActive() == false && (userSettings.isUploadWithCellularData() ||
                                                        NetworkUtility.isWifiConnected(context))) {
                                                    clearBackupProcessInfo();
                                                    backupRequestId = commandProcessHelper.executeCommand("action.BACKUP", bundle, true);
                                                    tracelog("addFiles start backup request id:" + backupRequestId);
                                                    app.getCommandProcessExecutorHelper().addWeakListener(BackupHelper.this);
                                                    initBackupProcessInfo();
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // getUploadPath returned null partway through the loop, so the
                                // remaining files are skipped.
                                break;
                            }
                        }
                    }
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }    
    
    /**
     * True only while storeCameraMediaToDB runs; start and backup treat it as a scan in progress.
     */
    private volatile boolean isCameraMediaStoring = false;
    
    /**
     * Runs on the worker thread under LOCK. With camera upload on and storage permission granted,
     * it seeds local media, resets BACKUPED and QUEUED rows to NONE and requests page 0 of server
     * resources; the scan then continues in handleGetResourcesRequest. If either condition is
     * missing, or if this sequence throws, it calls continueBackupWithMediaList(null), which can
     * still launch a backup for queued rows. Without authorization, root folders or settings it
     * returns having done nothing.
     */
    private void backup(boolean checkIsActive) {
        tracelog("backup, checkIsActive:" + checkIsActive + ", active:" + isActive() + ", getResourcesRequestId:" + getResourcesRequestId + ", isCameraMediaStoring:" + isCameraMediaStoring);
        ElrovelApplication app = ElrovelApplication.getApplication();
        // Same busy test as in start, repeated because state can change between posting the task
        // and running it.
        if (checkIsActive && (isActive() || getResourcesRequestId != -1 || isCameraMediaStoring)) {
            tracelog("backup return because already started");
            return;
        }
        tracelog("backup is starting");
        
        final CommandProcessExecutorHelper commandProcessHelper = app.getCommandProcessExecutorHelper();
        if(commandProcessHelper != null &&
                Settings.isUserAuthorized(context)) {
            tracelog("BackupHelper backup getRootFolders size:" + app.getRootFolders().size());
            if (app.getRootFolders().size() > 0) {
                final Bundle bundle = new Bundle();
                bundle.putString("upload_url", ServerUrls.getUploadUrl(context));
                UserSettings userSettings = loadUserSettings();
                if(userSettings == null) {
                    return;
                }
                tracelog("app.isFirstLaunch():" + app.isFirstLaunch());
                tracelog("backup,userSettings.isCameraUpload():" + userSettings.isCameraUpload());
                if (userSettings.isCameraUpload() && PermissionUtils.hasPermissions(context, AndroidPermissionSet.STORAGE_PERMISSIONS)) {
                    DatabaseHelper helper = app.getDatabaseHelper();
                    if(helper != null) {
                        // Set for the whole store and cleared in finally, even when the store
                        // throws.
                        isCameraMediaStoring = true;
                        try {
                            this.storeCameraMediaToDB(context, helper);
                        } catch (Exception e) {
                            e.printStackTrace();
                            tracelog("exception in during of storing camera media" + e);
                        } finally {
                            isCameraMediaStoring = false;
                        }
                    }
                    // closeWorkerThread may have interrupted this thread during the store;
                    // returning here leaves no request pending.
                    Thread currentThread = Thread.currentThread();
                    if(currentThread != null && currentThread.isInterrupted()) {
                        tracelog("after store camera media, thread is interrupted, do return");
                        return;
                    }
                    
                    
                    
                    // The scan-start broadcast is posted to handler rather than sent from the
                    // worker thread.
                    currentScanningState = START_SCANNING;
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(BackupHelper.SCANNING_MEDIA);
                            intent.putExtra(BackupHelper.EXTRA_SCANNING_KEY, BackupHelper.START_SCANNING);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    // The foreground service started here is stopped later: by
                    // continueBackupWithMediaList when nothing needs uploading, by a successful
                    // result, or by finish.
                    BackupForegroundService.startSelf(context);
                    CameraMediaWatchService.startSelf(context);
                    try {
                        tracelog("reset all backuped files to status none");
                        // States left by earlier runs start over at NONE before the server pages
                        // and the media list are applied.
                        helper.updateFileItems(FileItem.FILE_ITEM_BACKUPED, FileItem.FILE_ITEM_NONE);
                        helper.updateFileItems(FileItem.FILE_ITEM_QUEUED, FileItem.FILE_ITEM_NONE);
                        // A request left from an earlier scan is cancelled; its late results carry
                        // the old id and onServiceResult ignores them.
                        if (getResourcesRequestId != -1) {
                            tracelog("cancelRequest,getResourcesRequestId:" + getResourcesRequestId);
                            commandProcessHelper.cancelRequest(getResourcesRequestId);
                            getResourcesRequestId = -1;
                        }
                        // Reset before the request, so the page index allResourceItemsSize /
                        // PAGE_SIZE is 0.
                        allResourceItemsSize = 0;
                        app.getCommandProcessExecutorHelper().addWeakListener(BackupHelper.this);
                        // Requests the first page; its result arrives in onServiceResult under the
                        // id returned here.
                        getResourcesRequestId = ResourceContentsHelper.getResources(
                                context,
                                getUploadPath(),
                                allResourceItemsSize / PAGE_SIZE,
                                PAGE_SIZE,
                                sortExpression,
                                filter,
                                true);
                        tracelog("backup,start getResourcesRequestId:" + getResourcesRequestId);
                        // the backup continues when the server resources arrive
                        return;
                    } catch (Exception e) {
                        if(Config.NEED_LOG) {
                            e.printStackTrace();
                        }
                        tracelog("exception in backup " + e);
                    }

                } else {
                    // Camera upload is off or storage permission is missing, so the scan state
                    // returns to idle; queued rows and office files can still be processed below.
                    currentScanningState = 0;
                }
                continueBackupWithMediaList(null);
            }
        }
    }

    /**
     * Nothing is done while cancel-all is set. First the scan outcome is broadcast. New media is
     * then marked, uploadType 2 rows are reconciled with the files on disk, and action.BACKUP
     * starts if new media was added or any row is in state 1. Otherwise, as without user
     * settings, the foreground service is stopped.
     */
    private void continueBackupWithMediaList(ArrayList<FileInfo> mediaList) {
        tracelog("continueBackupWithMediaList(size:" + ((mediaList != null) ? mediaList.size() : "null)"));
        UserSettings userSettings = loadUserSettings();
        // Without settings nothing can be queued, so the foreground service is stopped.
        if(userSettings == null) {
            BackupForegroundService.stopSelf(context);
            return;
        }
        tracelog("continueBackupWithMediaList isCancelUploadAll.get():" + isCancelUploadAll.get() +
                ",userSettings.isCameraUpload():" + userSettings.isCameraUpload() + ",mediaList:" + ((mediaList == null) ?  "null" : mediaList.size()));
        // While cancel-all is raised, the method does nothing, and it does not stop the service
        // either; the CANCEL_UPLOADING result does that in onServiceResult.
        if (isCancelUploadAll.get() == false) {
            if (userSettings.isCameraUpload()) {
                Intent intent = new Intent(SCANNING_MEDIA);
                boolean hasStoragePermission = PermissionUtils.hasPermissions(context, AndroidPermissionSet.STORAGE_PERMISSIONS);
                if (hasStoragePermission) {
                    // The outcome is chosen from permission and list. Without permission it is
                    // END_SCANNING_PERMISSION_DENIED. With permission and a null or empty list it
                    // is END_SCANNING_NOTHING_MEDIA, otherwise END_SCANNING_MEDIA_PRESENT. The
                    // broadcast is sent only when camera upload is on.
                    if(mediaList == null || mediaList.size() == 0) {
                        intent.putExtra(EXTRA_SCANNING_KEY, END_SCANNING_NOTHING_MEDIA);
                        currentScanningState = END_SCANNING_NOTHING_MEDIA;
                    } else {
                        intent.putExtra(EXTRA_SCANNING_KEY, END_SCANNING_MEDIA_PRESENT);
                        currentScanningState = END_SCANNING_MEDIA_PRESENT;
                    }
                } else {
                    intent.putExtra(EXTRA_SCANNING_KEY, END_SCANNING_PERMISSION_DENIED);
                    currentScanningState = END_SCANNING_PERMISSION_DENIED;
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            ElrovelApplication app = ElrovelApplication.getApplication();
            final CommandProcessExecutorHelper commandProcessHelper = app.getCommandProcessExecutorHelper();
            if(Settings.isUserAuthorized(context)) {
                tracelog("BackupHelper continueBackupWithMediaList getRootFolders size:" + app.getRootFolders().size());
                if (app.getRootFolders().size() > 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("upload_url", ServerUrls.getUploadUrl(context));
                        DatabaseHelper helper = app.getDatabaseHelper();
                        boolean startBackup = false;
                        if(userSettings.isCameraUpload()) {
                            if(mediaList != null && mediaList.size() > 0) {
                                try {
                                    // The new media rows are tagged with the current
                                    // backupRequestId, which is -1 when idle;
                                    // updateFilesInCurrentBackupSession can re-tag queued rows
                                    // later.
                                    helper.updateFileItems(mediaList, FileItem.FILE_ITEM_QUEUED, backupRequestId, getUploadPath(), null, FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE, formatter);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    tracelog("exception in continue backup with media list" + e);
                                }
                                startBackup = true;
                            }
                        }
                        tracelog("continueBackupWithMediaList needStartBackup:" + startBackup);

                        // Compares rows of FILE_UPLOAD_OFFICE_OPENED_TYPE that are not already
                        // queued with their files on disk. A missing file deletes its row. A
                        // changed modification time or length updates the row and queues it; for
                        // example, a row recorded at 1000 bytes whose file is now 1200 bytes is
                        // re-queued with size 1200.
                        try {
                            List<FileItem> updateFileItemList = new ArrayList<FileItem>();
                            List<FileItem> deleteFileItemList = new ArrayList<FileItem>();
                            final Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
                            List<FileItem> uploadedFiles = fileItemDao
                                    .queryBuilder()
                                    .where()
                                    .eq("uploadType", FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE)
                                    .and().not().eq("state", FileItem.FILE_ITEM_QUEUED)
                                    .query();
                            for (FileItem fileItem : uploadedFiles){
                                File file = new File(fileItem.getPath());
                                if(file != null && file.exists()) {
                                    if(file.lastModified() != fileItem.getLastModifiedDate() ||
                                            file.length() != fileItem.getSize()){
                                        fileItem.setSize(file.length());
                                        fileItem.setLastModifiedDate(file.lastModified());
                                        fileItem.setState(FileItem.FILE_ITEM_QUEUED);
                                        updateFileItemList.add(fileItem);
                                    }
                                } else {
                                    deleteFileItemList.add(fileItem);
                                }
                            }
                            if(deleteFileItemList.size() > 0 ||
                                    updateFileItemList.size() > 0) {
                                // Updates and deletes run inside one callBatchTasks call, not as
                                // separate autocommitted statements.
                                fileItemDao.callBatchTasks(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        for(FileItem item : updateFileItemList) {
                                            fileItemDao.update(item);
                                        }
                                        
                                        fileItemDao.delete(deleteFileItemList);
                                        return null;
                                    }
                                    
                                });
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // With no new media, a single queued row of any upload type is enough to
                        // start a backup. The office files re-queued above count too, and limit 1
                        // keeps the query to one row.
                        if(startBackup == false) {
                            Dao<FileItem, Integer> fileItemDao = null;
                            try {
                                fileItemDao = app.getDatabaseHelper().getFileItemDao();
                                QueryBuilder<FileItem, Integer> queryBuilder = fileItemDao.queryBuilder();
                                queryBuilder
                                    .orderBy("uploadType", false)
                                    .where()
                                    .eq("state", FileItem.FILE_ITEM_QUEUED);
                                queryBuilder
                                    .limit(1l);
                                // queryForFirst returns null when no queued row exists, and
                                // startBackup then stays false.
                                FileItem enqueuedFileItem = fileItemDao.queryForFirst(queryBuilder.prepare());
                                if(enqueuedFileItem != null) {
                                    startBackup = true;
                                }
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                tracelog("exception in continueBackupWithMediaList" + e2);
                            }
                        }
                        if(startBackup) {
                            tracelog("start backup");
                            synchronized(LOCK) {
                                // Another path may have launched a backup since the checks above;
                                // returning here leaves that backup and the foreground service
                                // running.
                                if(isActive()) {
                                    return;
                                }
                                clearBackupProcessInfo();
                                // The new id is assigned inside LOCK, so the isActive checks in
                                // the other launch paths see it before they can launch.
                                backupRequestId = commandProcessHelper.executeCommand("action.BACKUP", bundle, true);
                                tracelog("start backup command, backupRequestId:" + backupRequestId);
                                app.getCommandProcessExecutorHelper().addWeakListener(BackupHelper.this);
                                initBackupProcessInfo();
                            }
                        } else {
                            // Nothing is queued, so the foreground service started by backup is
                            // stopped.
                            BackupForegroundService.stopSelf(context);
                        }
                }
            }
        }
    }

    /**
     * Seeds the table only when it holds no automatic-backup rows at all. Every current camera
     * media file is then stored in FILE_ITEM_NONE with backup id -1, so existing media is known
     * but not queued. Once any automatic row exists, this does nothing; later media reaches the
     * table through addFiles or through the media list that continueBackupWithMediaList queues.
     */
    private void storeCameraMediaToDB(final Context context, DatabaseHelper helper) throws Exception {
        tracelog("storeCameraMediaToDB()");
        UserSettings userSettings = loadUserSettings();
        if(userSettings == null) {
            return;
        }
        // Images and videos are included or left out according to the user's upload settings.
        ArrayList<FileInfo> cameraMedia = Utils.getCameraMediaList(context, userSettings.isUploadImages(), userSettings.isUploadVideos());
        tracelog("storeCameraMediaToDB,cameraMedia.size():" + cameraMedia.size());
        if (cameraMedia.size() > 0) {
            final Dao<FileItem, Integer> fileItemDao = helper.getFileItemDao();
            QueryBuilder<FileItem, Integer> fileItemQueryBuilder = fileItemDao.queryBuilder();
            List<FileItem> automaticFiles = fileItemQueryBuilder
                    .where()
                    .eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE)
                    .query();
            if(automaticFiles == null || automaticFiles.size() == 0) {
                tracelog("storeCameraMediaToDB,automaticFiles is empty");
                helper.updateFileItems(cameraMedia, FileItem.FILE_ITEM_NONE, -1, getUploadPath(), null, FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE, formatter);
            } else {
                tracelog("fileItemDao.queryBuilder().queryForFirst() != null");
            }
        }
    }

    /**
     * Builds the list of camera media to queue. A file with no row is included. A known file is
     * included when it still exists and is queued, or when upload-all-media is on and it is in
     * FILE_ITEM_NONE; with upload-all off, that NONE row is skipped. Returns null without settings
     * or an upload path, and an empty list when no media is found.
     */
    private ArrayList<FileInfo> getCameraMediaToBackup(final Context context, DatabaseHelper helper) throws SQLException {
        tracelog("getCameraMediaToBackup()");
        ArrayList<FileInfo> mediaPaths = new ArrayList<FileInfo>();
        UserSettings userSettings = loadUserSettings();
        if(userSettings == null) {
            return null;
        }
        ArrayList<FileInfo> cameraMedia = Utils.getCameraMediaList(context, userSettings.isUploadImages(), userSettings.isUploadVideos());
        if(cameraMedia != null && cameraMedia.size() > 0) {
            tracelog("getCameraMediaToBackup,cameraMedia is not empty");
            final Dao<FileItem, Integer> fileItemDao = helper.getFileItemDao();
            boolean backupAllCameraMedia = userSettings.isUploadAllMedia();
            tracelog("getCameraMediaToBackup, uploadAllMedia:" + backupAllCameraMedia);

            // One criteria object is reused for every file; only its hash key changes.
            FileItem criteria = new FileItem();
            if(getUploadPath() == null){
                return null;
            }
            fileItemDao.countOf();
            for (FileInfo cameraMediaInfo : cameraMedia){
                if(getUploadPath() != null) {
                    criteria.setHashKey((getUploadPath() + cameraMediaInfo.path).hashCode());
                    List<FileItem> fileItems = fileItemDao.queryForMatchingArgs(criteria);
                    if (fileItems != null && fileItems.size() > 0) {
                        FileItem dbFileItem = fileItems.get(0);
                        // File existence is checked only for queued rows; a NONE row qualifies
                        // under upload-all without that check.
                        if ((new File(cameraMediaInfo.path).exists() && dbFileItem.getState() == FileItem.FILE_ITEM_QUEUED)
                                ||
                           (backupAllCameraMedia && dbFileItem.getState() == FileItem.FILE_ITEM_NONE)) {
                            tracelog("add File to backup:" + cameraMediaInfo.path +
                                    ",dbFileItem.getState():" + dbFileItem.getState() +
                                        ",fileItems.size():" + fileItems.size());
                            mediaPaths.add(cameraMediaInfo);
                        } else {
                            tracelog("no add File to backup:" + cameraMediaInfo.path +
                                    ",dbFileItem.getState():" + dbFileItem.getState() +
                                        ",fileItems.size():" + fileItems.size());
                        }

                    } else {
                        tracelog("add File to backup:" + cameraMediaInfo.path);
                        mediaPaths.add(cameraMediaInfo);
                    }
                } else {
                    return null;
                }
            }
        }
        tracelog("getCameraMediaToBackup,mediaPaths size:" + mediaPaths.size());
        return mediaPaths;
    }


    /**
     * Index 0 gives 30,000 ms, index 1 gives 600,000 ms, and any other value gives 30,000 ms.
     */
    public long getDelayForRetryBackup() {
        tracelog("getDelayForRetryBackup()");
        switch (retryBackupIndex) {
            case 0: {
                return DELAY_AFTER_FIRST_BACKUP_FAILED;
            }
            case 1: {
                return DELAY_AFTER_SECOND_BACKUP_FAILED;
            }
            default: {
                return DELAY_AFTER_FIRST_BACKUP_FAILED;
            }
        }
    }

    /**
     * true selects the short delay and false the long one. handleBackupRequest reads the delay
     * before recording the failure. So after a success, the first failure retries in 30 s, and
     * each further failure in a row retries in 10 min.
     */
    public void setBackupResult(boolean result) {
        tracelog("setBackupResult()");
        if (result) {
            retryBackupIndex = 0;
        } else {
            retryBackupIndex = 1;
        }
    }

    /**
     * Only backupRequestId decides this; a running resource scan on its own does not count as
     * active.
     */
    public boolean isActive() {
        tracelog("isActive()");
        return backupRequestId != -1;
    }

    /**
     * Posted on handler after a failed backup. It runs start(), which does nothing if another run
     * has begun in the meantime; finish removes it along with every other handler callback.
     */
    private Runnable retryAutoBackup = new Runnable() {

        @Override
        public void run() {
            start();
        }
    };

    /**
     * Handles results of action.BACKUP, acting on the paused, progress, failure and success codes;
     * when no user settings exist, every result is ignored.
     */
    private void handleBackupRequest(int resultCode, Bundle resultData) {
        tracelog("handleBackupRequest()");
        if(loadUserSettings() == null) {
            return;
        }
        tracelog("handleBackupRequest, resultCode:" + resultCode);
        switch (resultCode) {
            // The pause notification keeps the last progress value and shows the reason. The count
            // shown is the files left including the current one: a total of 10 with current index
            // 4 gives 10 - 4 + 1 = 7. The error code is read under the key as spelled here, which
            // must match the sender.
            case Command.RESULT_PAUSED: {
                if(resultData != null) {
                    int errorCode = resultData.getInt("requst_result_code");
                    responseMessage = null;
                    if (resultData != null && resultData.containsKey("errorResponseMessage")) {
                        responseMessage = resultData.getString("errorResponseMessage");
                    }
                    String msg = null;
                    int totalFiles = getCountUploadingFiles();
                    int currentBackupFiles = getCurrentNumberBackupFiles();
                    Resources resources = context.getResources();
                    switch (errorCode) {
                        case BackupCommand.REQUEST_RESULT_NO_CONNECTION: {
                            msg = String.format(resources.getString(R.string.waiting_connection), (totalFiles - currentBackupFiles + 1));
                            break;
                        }
                        case BackupCommand.REQUEST_RESULT_NO_WIFI: {
                            msg = String.format(resources.getString(R.string.waiting_wifi), (totalFiles - currentBackupFiles + 1));
                            break;
                        }
                        case BackupCommand.REQUEST_RESULT_STORAGE_PERMISSION_DENIED: {
                            msg = String.format(resources.getString(R.string.waiting_storage_permission), (totalFiles - currentBackupFiles + 1));
                            break;
                        }
                        default: {
                            // Any other code shows the server's message when the result carried
                            // one, otherwise a generic failure text.
                            if (responseMessage != null) {
                                msg = responseMessage;
                            } else {
                                msg = resources.getString(R.string.main_page_current_upload_failed);
                            }
                            break;
                        }
                    }
                    BackupForegroundService.updateProgress(context, currentBackupProgressValue, msg);
                }
                break;
            }
            // Stores the progress value, which getCurrentBackupProgressValue and later pause
            // messages reuse, and shows the current index out of the total. Without data, the
            // notification gets -1 and no text.
            case Command.RESULT_PROGRESS: {
                if(resultData != null){
                    currentBackupProgressValue = resultData.getInt("progress_value");
                    String msg = String.format(context.getResources().getString(R.string.notification_current_upload), getCurrentNumberBackupFiles(), getCountUploadingFiles());
                    BackupForegroundService.updateProgress(context, currentBackupProgressValue, msg);
                } else {
                    BackupForegroundService.updateProgress(context, -1, null);
                }
                break;
            }
            // Clearing the active id turns isActive false, so the start() in the scheduled retry
            // can run.
            case Command.RESULT_FAILURE: {
                backupRequestId = -1;
                handler.postDelayed(retryAutoBackup, getDelayForRetryBackup());
                setBackupResult(false);
                String msg = context.getResources().getString(R.string.main_page_current_upload_failed);
                BackupForegroundService.updateProgress(context, -1, msg);
                break;
            }
            // Ends the session: the id is cleared, the scan state goes idle and the foreground
            // service stops. The counters and the progress row stay until finish or the next
            // launch resets them.
            case Command.RESULT_SUCCESSFUL: {
                responseMessage = null;
                tracelog("backup result successful");
                backupRequestId = -1;
                currentScanningState = 0;
                BackupForegroundService.stopSelf(context);
                break;
            }
            default:
                break;
        }

    }

    /**
     * Ends the current session without a user cancel and returns every row with this file's path
     * to FILE_ITEM_NONE. It then restarts through the helper held by the application, with the
     * busy check off. finish(false) cancels the running command, so isActive does not block the
     * restart.
     */
    public void cancelUploadingOfficeFile(FileItem fileItem) {
        tracelog("cancelUploadingOfficeFile()");
        if(fileItem != null) {
            try {
                tracelog("delete manually uploading file:" + fileItem.getPath());
                finish(false);
                ElrovelApplication app = ElrovelApplication.getApplication();
                Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
                UpdateBuilder<FileItem, Integer> updateBuilder = fileItemDao.updateBuilder();
                updateBuilder.updateColumnValue("state", FileItem.FILE_ITEM_NONE);
                updateBuilder.where().eq("path", fileItem.getPath());
                updateBuilder.update();
                app.getBackupHelper().start(false);
            } catch(SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches by intent action. BACKUP results go straight to handleBackupRequest on the
     * calling thread, whatever their request id. Resource results are accepted only for the
     * current getResourcesRequestId and are handled on the worker, where paging and database work
     * run. CANCEL_UPLOADING results clear the pending id and stop the foreground service.
     */
    @Override
    public void onServiceResult(final long requestId, Intent intent,
                                final int resultCode, final Bundle data) {
        tracelog("onServiceResult()");
        if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("action.BACKUP")) {
            tracelog("onServiceResult, resultCode:" + resultCode + ",requestId:" + requestId);
            handleBackupRequest(resultCode, data);
        } else if (intent != null && intent.getAction() != null &&
                intent.getAction().equals("action.GET_RESOURCE_CONTENTS") && requestId == getResourcesRequestId) {
            tracelog("onServiceResult, resultCode:" + resultCode + ",requestId:" + requestId);
            workerHandler.post(new Runnable() {

                @Override
                public void run() {
                    handleGetResourcesRequest(requestId, resultCode, data);
                }
            });
        } else if(intent != null && intent.getAction() != null &&
                intent.getAction().equals("action.CANCEL_UPLOADING")) {
            cancelUploadingRequestId = -1;
            tracelog("onServiceResult, resultCode:" + resultCode + ",requestId:" + requestId);
            BackupForegroundService.stopSelf(context);
        }
    }

    /**
     * Processes one page of server resources. The items are written to the database and counted.
     * When the count reaches the server's total row count, or the result carries no resources,
     * local media is compared and the backup continues; otherwise the next page is requested. For
     * a total of 2500, pages 0, 1 and 2 are requested after 0, 1000 and 2000 items, and the third
     * brings the count to 2500, which ends paging.
     */
    private void handleGetResourcesRequest(final long requestId, final int resultCode, final Bundle data) {
        tracelog("handleGetResourcesRequest(" + requestId + "," + resultCode + ")");
        ElrovelApplication app = ElrovelApplication.getApplication();
        DatabaseHelper helper = app.getDatabaseHelper();
        int resCode = resultCode;
        if(data != null && data.containsKey("errorStatusCode") &&
                data.getInt("errorStatusCode") == 404) {
            //not found on the server
            resCode = Command.RESULT_SUCCESSFUL;
        }
        if(Config.NEED_LOG) {
            tracelog("handleGetResourcesRequest, resultCode:" + resultCode + ",requestId:" + requestId);
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                tracelog("handleGetResourcesRequest, this is main thread");
            } else {
                tracelog("handleGetResourcesRequest, this is not main thread");
            }
        }
        switch(resCode) {
            case Command.RESULT_SUCCESSFUL: {
                ResourcesContent resources = (ResourcesContent) app.getData(requestId, true);
                if (resources != null && resources.getResourceItems() != null) {
                    allResourceItemsSize += resources.getResourceItems().size();
                    tracelog("handleGetResourcesRequest,resources != null,allResourceItemsSize:" + allResourceItemsSize + ",resources.getTotalRowCount():" + resources.getTotalRowCount());
                    try {
                        helper.updateFileItems(resources.getResourceItems(), getUploadPath(), null, formatter);
                    } catch (Exception e) {
                        if(Config.NEED_LOG) {
                            tracelog("exception0 in handleGetResourcesRequest" + e);
                            e.printStackTrace();
                        }
                        getResourcesRequestId = -1;
                        break;
                    }
                } else {
                    tracelog("handleGetResourcesRequest,resources is empty,allResourceItemsSize:" + allResourceItemsSize);
                }
                tracelog("handleGetResourcesRequest, success,allResourceItemsSize:" + allResourceItemsSize);
                // The total is taken from this page's result, so paging ends at the first page
                // that brings the running count up to or past it.
                if (resources != null && allResourceItemsSize >= resources.getTotalRowCount()) {
                    try {
                        ArrayList<FileInfo> mediaList = getCameraMediaToBackup(context, helper);
                        tracelog("handleGetResourcesRequest,resources != null && allResourceItemsSize >= resources.getTotalRowCount(), mediaList size:" + ((mediaList != null) ? mediaList.size() : "null"));
                        continueBackupWithMediaList(mediaList);
                    } catch(SQLException e) {
                        if(Config.NEED_LOG) {
                            e.printStackTrace();
                            tracelog("exception in handleGetResourcesRequest" + e);
                        }
                        getResourcesRequestId = -1;
                        break;
                    }
                    // The id is cleared only after continueBackupWithMediaList returns, so a
                    // start(true) arriving in between still sees a scan running.
                    getResourcesRequestId = -1;
                } else if (resources != null) {
                    Thread currentThread = Thread.currentThread();
                    // On an interrupted worker no further page is requested.
                    if(currentThread != null && currentThread.isInterrupted() == false) {
                        getResourcesRequestId = ResourceContentsHelper.getResources(
                                context,
                                getUploadPath(),
                                allResourceItemsSize / PAGE_SIZE,
                                PAGE_SIZE,
                                sortExpression,
                                filter,
                                true);
                        tracelog("handleGetResourcesRequest getResourcesRequestId:" + getResourcesRequestId);
                    }
                } else {
                    // A success without resource data, such as a 404 mapped to success above,
                    // skips paging and compares local media directly.
                    try {
                        ArrayList<FileInfo> mediaList = getCameraMediaToBackup(context, helper);
                        tracelog("handleGetResourcesRequest,getResourcesRequestId is null,mediaList.size():" + ((mediaList != null) ? mediaList.size() : "null"));
                        continueBackupWithMediaList(mediaList);
                    } catch(SQLException e) {
                        if(Config.NEED_LOG) {
                            e.printStackTrace();
                            tracelog("exception2 in handleGetREsourcesRequest" + e);
                        }
                        getResourcesRequestId = -1;
                        break;
                    }
                    getResourcesRequestId = -1;
                }

                break;
            }
            case Command.RESULT_FAILURE: {
                // Clearing the id on failure, as when storing a page or reading the media fails
                // above, lets the next start(true) begin a new scan.
                getResourcesRequestId = -1;
                break;
            }
            default:
                break;
        }

    }

    /**
     * The last progress value, from a progress result or updateBackupProcessInfo;
     * clearBackupProcessInfo resets it to 0.
     */
    public int getCurrentBackupProgressValue() {
        tracelog("getCurrentBackupProgressValue()");
        return currentBackupProgressValue;
    }

    /**
     * finish resets this value to 0.
     */
    public int getBackupStatus() {
        tracelog("getBackupStatus()");
        return backupStatus;
    }


    
    /**
     * Synchronized on the instance; since the field is also volatile, getBackupStatus reads it
     * without locking.
     */
    public synchronized void setBackupStatus(int backupStatus) {
        tracelog("setBackupStatus(" + backupStatus + ")");
        this.backupStatus = backupStatus;
    }

    /**
     * Returns whatever code setBackupStatusCode last stored; finish does not reset it.
     */
    public int getBackupStatusCode() {
        tracelog("getBackupStatusCode()");
        return backupStatusCode;
    }
    
    
    
    public synchronized void setBackupStatusCode(int backupStatusCode) {
        tracelog("setBackupStatusCode(" + backupStatusCode + ")");
        this.backupStatusCode = backupStatusCode;
    }
    

    /**
     * The current 1-based index from the last recompute of the progress counters; 0 when there is
     * no session.
     */
    public int getCurrentNumberBackupFiles() {
        tracelog("getCurrentNumberBackupFiles()");
        if(Config.NEED_LOG) {
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                tracelog("start getCurrentNumberBackupFiles in main thread");
            } else {
                tracelog("start getCurrentNumberBackupFiles in not main thread");
            }
        }
        return this.currentIndexBackupingFiles;
    }

    /**
     * Total bytes of every row tagged with the current backup id, including files already
     * uploaded.
     */
    public long getSizeOfUploadingFiles() {
        tracelog("getSizeOfUploadingFiles()");
        if(Config.NEED_LOG) {
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                tracelog("start getSizeOfUploadingFiles in main thread");
            } else {
                tracelog("start getSizeOfUploadingFiles in not main thread");
            }
        }
        return sizeOfUploadingFiles;
    }
    
    /**
     * Count of every row tagged with the current backup id; synchronized on the instance, like the
     * methods that recompute it.
     */
    public synchronized int getCountUploadingFiles() {
        tracelog("getCountUploadingFiles()");
        if(Config.NEED_LOG) {
            if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                tracelog("start getCountUploadingFiles in main thread");
            } else {
                tracelog("start getCountUploadingFiles in not main thread");
            }
        }
        return totalCountUploadingFiles;
    }

    /**
     * Ends the session and resets its state. A FINISH_BACKUP broadcast goes out first, the worker
     * is recreated to drop its tasks, and the running command, the pending resource request and
     * the retry callbacks are cancelled. With isCanceledByUser, action.CANCEL_UPLOADING is sent
     * unless one is already pending, and its result stops the foreground service. Otherwise any
     * pending cancel is withdrawn and the service is stopped at once.
     */
    public void finish(boolean isCanceledByUser) {
        tracelog("finish(" + isCanceledByUser + ")");
        ElrovelApplication app = ElrovelApplication.getApplication();
        if(Config.NEED_LOG) {
            tracelog("finish,backupRequestId:" + backupRequestId);
            tracelog("finish, backupRequestId:" + backupRequestId);
        }
        Intent finishIntent = new Intent(SCANNING_MEDIA);
        finishIntent.putExtra(EXTRA_SCANNING_KEY, FINISH_BACKUP);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
        // Closing and then initializing leaves a fresh, idle worker, so later calls that post to
        // workerHandler still find one.
        closeWorkerThread();
        initWorkerThread();
        // The running command is cancelled through the executor and its id cleared, so isActive
        // turns false.
        if (isActive()) {
            app.getCommandProcessExecutorHelper().cancelRequest(backupRequestId);
            backupRequestId = -1;
        }
        clearBackupProcessInfo();
        if(handler != null) {
            // Removes every pending runnable on handler, including a scheduled retryAutoBackup and
            // any queued scan-start broadcast.
            handler.removeCallbacksAndMessages(null);
        }
        // Dropping the cached path makes the next getUploadPath read the root folders again.
        uploadPath = null;
        backupStatus = 0;
        isCancelUploadAll.set(false);
        isCancelUploadImages.set(false);
        isCancelUploadVideos.set(false);
        isCameraMediaStoring = false;
        responseMessage = null;
        if (isCanceledByUser) {
            if (cancelUploadingRequestId == -1) {
                cancelUploadingRequestId = app.getCommandProcessExecutorHelper().executeCommand("action.CANCEL_UPLOADING", new Bundle(), true);
            }
        } else {
            if (cancelUploadingRequestId != -1) {
                app.getCommandProcessExecutorHelper().cancelRequest(cancelUploadingRequestId);
                cancelUploadingRequestId = -1;
            }
            BackupForegroundService.stopSelf(context);
        }
        if (getResourcesRequestId != -1) {
            tracelog("cancelRequest,getResourcesRequestId:" + getResourcesRequestId);
            app.getCommandProcessExecutorHelper().cancelRequest(getResourcesRequestId);
            getResourcesRequestId = -1;
        }
        currentIndexBackupingFiles = 0;
        totalCountUploadingFiles = 0;
        sizeOfUploadingFiles = 0l;
    }

    public long getBackupRequestId() {
        tracelog("getBackupRequestId()");
        return backupRequestId;
    }

    /**
     * Returns the rows tagged with the current backupRequestId, ordered by state and upload type
     * descending, then by server file name ascending. Returns null when no backup is active or a
     * query fails; the counter methods treat null as an empty session.
     */
    public List<FileItem> getFilesInCurrentBackupSession(){
        tracelog("getFilesInCurrentBackupSession()");
        ElrovelApplication app = ElrovelApplication.getApplication();
        try {
            Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
            if(isActive()){
                try {
                    if(fileItemDao == null) {
                        fileItemDao = app.getDatabaseHelper().getFileItemDao();
                    }
                    if(Config.NEED_LOG) {
                        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            tracelog("getFilesInCurrentBackupSession start in main thread");
                        } else {
                            tracelog("getFilesInCurrentBackupSession start in not main thread");
                        }
                    }
                    List<FileItem> fileItemList = fileItemDao.queryBuilder()
                            .orderBy("state", false)
                            .orderBy("uploadType", false)
                            .orderBy("fileNameOnTheServer", true)
                            .where()
                            .eq("backupId", backupRequestId)
                            .query();
                    if(Config.NEED_LOG) {
                        if(Looper.getMainLooper().getThread() == Thread.currentThread()) {
                            tracelog("getFilesInCurrentBackupSession end in main thread");
                        } else {
                            tracelog("getFilesInCurrentBackupSession end in not main thread");
                        }
                    }
                    return fileItemList;
                } catch(SQLException e){
                    e.printStackTrace();
                }
            }
        } catch(SQLException e1){
            e1.printStackTrace();
        }
        
        return null;
    }
    
    
        
    /**
     * Every row in state 1 is re-tagged with the given backup request id, one update per hash key,
     * inside one batch. The counters are recomputed afterwards.
     */
    public void updateFilesInCurrentBackupSession(final long requestId) throws Exception {
        // The query is built before the batch and run inside it, so the rows read and the rows
        // updated belong to the same callBatchTasks call.
        tracelog("updateFilesInCurrentBackupSession()");
        final ElrovelApplication app = ElrovelApplication.getApplication();
        final Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
        final QueryBuilder<FileItem, Integer> qBuilder = fileItemDao.queryBuilder();
        qBuilder
            .where()
            .eq("state", FileItem.FILE_ITEM_QUEUED);
        
        fileItemDao.callBatchTasks(new Callable<Void>() {
            
            @Override
            public Void call() throws Exception {
               List<FileItem> backupingFileItems = qBuilder.query();
               if(backupingFileItems != null && backupingFileItems.size() > 0) {
                   tracelog("backup files size : " + backupingFileItems.size());
                   final Dao<FileItem, Integer> fileItemDao = app.getDatabaseHelper().getFileItemDao();
                   final UpdateBuilder<FileItem, Integer> updateBuilder = fileItemDao.updateBuilder();
                   for(FileItem fileItem : backupingFileItems) {
                       // The update builder is reused, so it is cleared each time to drop the
                       // previous row's where clause and column values.
                       updateBuilder.clear();
                       fileItem.setBackupId(requestId);
                       // Matching on hash key updates every row that shares that key, not only
                       // this one.
                       updateBuilder
                           .where()
                           .eq("hashKey", fileItem.getHashKey());
                       updateBuilder
                           .updateColumnValue("backupId", fileItem.getBackupId());
                       updateBuilder
                           .updateColumnValue("state", FileItem.FILE_ITEM_QUEUED);
                       updateBuilder.update();
                   }
               }
               return null;
            }
            
        });
        // refreshBackupProcessInfo counts rows tagged with backupRequestId, so these rows appear
        // in the counts when requestId equals it.
        refreshBackupProcessInfo();
    }
    
    /**
     * Acts only while a backup is active. The ORMLite DaoManager caches are cleared before the
     * stored progress row is read. When no row exists, one is built for backupRequestId with
     * counters taken from the session's rows and then saved; an existing row is loaded as it is,
     * without recomputing.
     */
    private void initBackupProcessInfo() {
        tracelog("initBackupProcessInfo()");
        ElrovelApplication app = ElrovelApplication.getApplication();
        if(backupProcessDao == null) {
            try {
                backupProcessDao = app.getDatabaseHelper().getBackupProcessDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        if(isActive()) {
            tracelog("initBackupProcessInfo  isActive");
            try {
                DaoManager.clearCache();
                DaoManager.clearDaoCache();
                backupProcess = backupProcessDao.queryBuilder().queryForFirst();
                if (backupProcess == null) {
                    tracelog("initBackupProcessInfo  backupProcess == null");
                    backupProcess = new BackupProcess();
                    backupProcess.setBackupRequestId(backupRequestId);
                    
                    int totalCount = 0;
                    int counter = 0;
                    long totalBackupSize = 0;
                    List<FileItem> fileItems = getFilesInCurrentBackupSession();
                    if (fileItems != null && fileItems.size() > 0) {
                        tracelog("initBackupProcessInfo  fileItems != null && fileItems.size() > 0");
                        for (FileItem fileItem : fileItems) {
                            totalBackupSize += fileItem.getSize();
                            if(fileItem.getState() == FileItem.FILE_ITEM_QUEUED) {
                                counter++;
                            }
                        }
                        totalCount = fileItems.size();
                        // The index is the number of finished files plus one: with 10 rows of
                        // which 7 are queued, it is 10 - 7 + 1 = 4. With no rows, both counts stay
                        // 0.
                        counter = totalCount - counter + 1;
                    }
                    
                    currentIndexBackupingFiles = counter;
                    totalCountUploadingFiles = totalCount;
                    sizeOfUploadingFiles = totalBackupSize;
                    
                    backupProcess.setCurrentNumberBackupFiles(counter);
                    backupProcess.setTotalCountUploadingFiles(totalCount);
                    backupProcess.setSizeOfUploadingFiles(totalBackupSize);
                    
                    // Updates when a row with this id exists, otherwise inserts one.
                    if (backupProcessDao.idExists(backupRequestId)) {
                        backupProcessDao.update(backupProcess);
                    } else {
                        backupProcessDao.create(backupProcess);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Resets the progress value and empties the BackupProcess table. The in-memory row is nulled
     * in finally, even when clearing fails, so the next refresh or init builds a new one.
     */
    public synchronized void clearBackupProcessInfo() {
        tracelog("clearBackupProcessInfo()");
        currentBackupProgressValue = 0;
        ElrovelApplication app = ElrovelApplication.getApplication();
        try {
            TableUtils.clearTable(app.getDatabaseHelper().getConnectionSource(), BackupProcess.class);
        } catch (SQLException e1) {
            e1.printStackTrace();
        } finally {
            backupProcess = null;
        }
    }
    
    /**
     * Keeps the progress value in memory only. The stored row is written back with its current
     * counters, and only when both the DAO and the row are loaded.
     */
    public synchronized void updateBackupProcessInfo(int progressValue) {
        tracelog("updateBackupProcessInfo(" + progressValue + ")");
        currentBackupProgressValue = progressValue;
        if(backupProcessDao != null && backupProcess != null) {
            tracelog("updateBackupProcessInfo  backupProcessDao != null && backupProcess != null)");
            try {
                long start = System.currentTimeMillis();
                backupProcessDao.update(backupProcess);
                long stop = System.currentTimeMillis();
                tracelog("update progress in db time:" + (stop - start));
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Loads or creates the progress row first if needed. It then recomputes the index, count and
     * size from the session rows, using the same formula as initBackupProcessInfo, and writes them
     * to the fields and to the row. When no row is available, for instance while no backup is
     * active, it does nothing more.
     */
    public synchronized void refreshBackupProcessInfo() {
        tracelog("refreshBackupProcessInfo()");
        if(backupProcess == null) {
            initBackupProcessInfo();
        }
        
        if(backupProcessDao != null && backupProcess != null) {
            int totalCount = 0;
            int counter = 0;
            long totalBackupSize = 0;
            List<FileItem> fileItems = getFilesInCurrentBackupSession();
            if (fileItems != null && fileItems.size() > 0) {
                for (FileItem fileItem : fileItems) {
                    totalBackupSize += fileItem.getSize();
                    if(fileItem.getState() == FileItem.FILE_ITEM_QUEUED) {
                        counter++;
                    }
                }
                totalCount = fileItems.size();
                counter = totalCount - counter + 1;
            }
            currentIndexBackupingFiles = counter;
            totalCountUploadingFiles = totalCount;
            sizeOfUploadingFiles = totalBackupSize;
            
            backupProcess.setCurrentNumberBackupFiles(counter);
            backupProcess.setTotalCountUploadingFiles(totalCount);
            backupProcess.setSizeOfUploadingFiles(totalBackupSize);
            
            try {
                backupProcessDao.update(backupProcess);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        
    }

    
    /**
     * Returns the shared formatter itself, not a copy; callers on threads other than the worker
     * can clone it, as addFiles does.
     */
    public DateFormat getDateFormatter(){
        return formatter;
    }

}
