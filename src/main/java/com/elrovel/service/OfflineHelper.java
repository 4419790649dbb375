/*
 * Keeps a local table of items marked for offline use and works through it one request at a time.
 * New items are stored as unprocessed, and the smallest unprocessed row has its metadata fetched.
 * That result marks the row unsync or sync. Once no unprocessed row remains, one offline command
 * is started while any unsync row exists. Results come in through onServiceResult, which routes
 * them by action and request id, and most handled results re-enter the same chain to pick the next
 * piece of work. A status code (1 synced, 0 syncing, -3 failed) and its message are pushed to
 * weakly held listeners on the handler's thread, and finish() cancels all of it.
 */
package com.elrovel.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.utils.NetworkUtility;
import com.elrovel.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered in the constructor as a weak listener on both executor helpers, so their results
 * reach onServiceResult, which ignores request ids it did not issue.
 */
public final class OfflineHelper implements OnServiceResultListener {

    /**
     * Receives the current status code and its display text; remove() also sends -4 with a null
     * message after deleting items.
     */
    public interface OnOfflineResultListener {

        void onOfflineResult(int offlineStatus, String offlineStatusMessage);
    }

    /**
     * Used for string resources, connectivity checks and metadata requests; stored as given, not
     * converted to the application context.
     */
    private Context context;

    private Dao<OfflineItem, String> offlineItemDao;
    /**
     * Both queries are prepared once in initDao, and each returns at most one row, the smallest by
     * size in its state.
     */
    private PreparedQuery<OfflineItem> preparedQueryFileUnprocessed;
    private PreparedQuery<OfflineItem> preparedQueryFileUnsync;
    /**
     * Maps the id of the one pending metadata request to the row it was issued for.
     * getInfoAboutUnprocessedItems only adds when the map is empty, so it never holds more than
     * one entry, and onServiceResult ignores GET_RESOURCE results whose id is not a key here.
     */
    private Hashtable<Long, OfflineItem> listResourceItemRequestsIds = new Hashtable<Long, OfflineItem>();
    /**
     * Id of the running offline command, or -1 when none. isOfflineSynchronizing reads only this,
     * and while it is set no new metadata request or offline command is started.
     */
    private long offlineDownloadRequestId = -1;

    /**
     * Also written by the result handlers and finish(); updateOfflineStatusMessage maps only these
     * three values, so any other value leaves the message as it was.
     */
    private int offlineStatus = 1;//1-Syncing Complete,0-Syncing ,-3 - failed
    /**
     * Filled from failure parameters, appended to the failure message, and cleared by finish().
     */
    private int errorStatusCode = 0;
    private String errorStatusMessage;
    /**
     * Single thread, so saving, state resets and chain restarts run one after another. It is
     * created lazily because finish() shuts it down and drops it.
     */
    private ExecutorService executorService;
    private String offlineStatusMessage;
    /**
     * Created with the no-argument constructor, so it runs on the Looper of the thread that builds
     * this helper; listener callbacks and the 15 second retry land there.
     */
    private Handler handler = new Handler();

    /**
     * Bundle key holding the target folder for downloadItemToFolder requests.
     */
    public static final String PATH_TO_FOLDER = "path_to_folder";
    /**
     * Copy-on-write, so dead references can be removed while updateListeners and remove() iterate
     * the list.
     */
    private List<WeakReference<OnOfflineResultListener>> listeners = new CopyOnWriteArrayList<WeakReference<OnOfflineResultListener>>();

    /**
     * Queues a download into the user's temp folder, under the item's name after
     * getSafeStringToUseItAsFileName, through the application's download executor. Returns the
     * request id, or -1 when context is null or there is no download executor. A ShareResourceItem
     * is requested by getItemId() instead of getId().
     */
    @SuppressLint("DefaultLocale")
    public static long downloadTempItem(Context context, ResourceItem resourceItem) {
        if (context != null) {
            context = context.getApplicationContext();
            ElrovelApplication application = ElrovelApplication.getApplication();
            DownloadExecutorHelper downloadExecutorHelper = application.getDownloadExecutorHelper();
            if (downloadExecutorHelper != null) {
                Bundle data = new Bundle();
                if (resourceItem instanceof ShareResourceItem) {
                    data.putString("extra.RESOURCE_ID", ((ShareResourceItem) resourceItem).getItemId());
                } else {
                    data.putString("extra.RESOURCE_ID", resourceItem.getId());
                }
                String path = application.getTempPathForUser() + "/" + Utils.getSafeStringToUseItAsFileName(resourceItem.getName());
                if (Config.NEED_LOG) {
                    Log.d("OfflineHelper", "filePath of temp file:" + path);
                }
                data.putString("extra.FILE_PATH", path);
                data.putLong("extra.FILE_SIZE", resourceItem.getSize());
                return downloadExecutorHelper.executeCommand("action.DOWNLOAD", data, false);
            }

        }
        return -1;
    }

    /**
     * Same request as downloadTempItem but into the caller's folder, with that folder also stored
     * under PATH_TO_FOLDER; it always uses getId(). Returns the request id, or -1.
     */
    @SuppressLint("DefaultLocale")
    public static long downloadItemToFolder(Context context, ResourceItem resourceItem, String pathToDownload) {
        if (context != null) {
            context = context.getApplicationContext();
            ElrovelApplication application = ElrovelApplication.getApplication();
            DownloadExecutorHelper downloadExecutorHelper = application.getDownloadExecutorHelper();
            if (downloadExecutorHelper != null) {
                Bundle data = new Bundle();
                data.putString(PATH_TO_FOLDER, pathToDownload);
                data.putString("extra.RESOURCE_ID", resourceItem.getId());
                String path = pathToDownload + "/" + Utils.getSafeStringToUseItAsFileName(resourceItem.getName());
                if (Config.NEED_LOG) {
                    Log.d("OfflineHelper", "filePath of downloaded file:" + path);
                }
                data.putString("extra.FILE_PATH", path);
                data.putLong("extra.FILE_SIZE", resourceItem.getSize());
                return downloadExecutorHelper.executeCommand("action.DOWNLOAD", data, false);
            }

        }
        return -1;
    }

    /**
     * Recreates the pool after finish() has shut it down, so later calls can still queue work.
     */
    private void initExecutorServiceIfNeeded() {
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(1);
        }
    }

    /**
     * Must run on a thread with a Looper, because the handler field uses the no-argument
     * constructor. It registers for results from both executor helpers, then prepares the DAO and
     * queries; if initDao hits an SQLException the queries stay null.
     */
    public OfflineHelper(Context context) {
        super();
        this.context = context;
        ElrovelApplication application = ElrovelApplication.getApplication();
        CommandProcessExecutorHelper commandProcessExecutorHelper = application.getCommandProcessExecutorHelper();
        commandProcessExecutorHelper.addWeakListener(this);
        DownloadExecutorHelper downloadExecutorHelper = application.getDownloadExecutorHelper();

        downloadExecutorHelper.addWeakListener(this);

        initDao();


    }

    /**
     * Can be called again to rebuild the DAO and queries. Errors are only printed, which leaves
     * the earlier values in place.
     */
    public void initDao() {
        ElrovelApplication application = ElrovelApplication.getApplication();
        try {
            offlineItemDao = application.getDatabaseHelper().getOfflineItemDao();

            {
                QueryBuilder<OfflineItem, String> builder = offlineItemDao.queryBuilder();
                // Ascending size with a limit of one returns the smallest unprocessed file first:
                // with rows of 5 MB and 1 MB, the 1 MB row comes back.
                builder.orderBy("size", true).where().eq("state", OfflineItem.OfflineItemStatus.Unproccessed);
                builder.limit(1L);
                preparedQueryFileUnprocessed = builder.prepare();
            }
            {
                QueryBuilder<OfflineItem, String> builder = offlineItemDao.queryBuilder();
                builder.orderBy("size", true).where().eq("state", OfflineItem.OfflineItemStatus.Unsync);
                builder.limit(1L);
                preparedQueryFileUnsync = builder.prepare();
            }
            // Sets the initial message for offlineStatus 1, the value the field starts with.
            updateOfflineStatusMessage();
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs as one batch. Rows whose id already exists are left untouched, so marking an item twice
     * keeps its current state. An item without a stored path gets pathToDirectory + "/" + name,
     * e.g. "/Docs" and "a.txt" give "/Docs/a.txt"; when pathToDirectory is null the path stays
     * empty. Errors are printed and not rethrown.
     */
    private void saveResourceItemsInOfflineDataBase(final List<? extends ResourceItem> parsedList, final String pathToDirectory) {
        try {
            offlineItemDao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (ResourceItem item : parsedList) {
                        if (!offlineItemDao.idExists(item.getId())) {
                            OfflineItem offlineItem = new OfflineItem(item);
                            if (TextUtils.isEmpty(offlineItem.getPath()) && pathToDirectory != null) {
                                offlineItem.setPath(pathToDirectory + "/" + item.getName());
                            }
                            offlineItem.setStatus(OfflineItem.OfflineItemStatus.Unproccessed);
                            offlineItemDao.create(offlineItem);
                        }

                    }
                    return null;
                }
            });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Starts a metadata request for the smallest unprocessed row. Returns true while work is in
     * progress: an offline command running, a metadata request pending, or one just started. It
     * returns false only when none of these hold and either no unprocessed row was found or the
     * query failed; callers then try startDownloadIfItIsNeeded.
     */
    private synchronized boolean getInfoAboutUnprocessedItems() {
        if (!isOfflineSynchronizing()) {
            if (listResourceItemRequestsIds.size() > 0)
                return true;
            try {
                OfflineItem fileOffLineItem = offlineItemDao.queryForFirst(preparedQueryFileUnprocessed);
                if (fileOffLineItem != null) {
                    // The request is made by the row's path, and the returned id is what
                    // handleGetResource later uses to find this row again.
                    long requestId = ResourceContentsHelper.getResource(context, fileOffLineItem.getPath());
                    // Only a change of status is announced, so requests made while already syncing
                    // send no extra listener updates.
                    if (offlineStatus != 0) {
                        offlineStatus = 0;
                        updateOfflineStatusMessage();
                        updateListeners();
                    }
                    listResourceItemRequestsIds.put(requestId, fileOffLineItem);
                    return true;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Shows a toast and returns at once, so it must be called on a thread with a Looper; saving
     * and starting the chain run on the single executor thread. A null or empty list does nothing.
     */
    public void downloadOfflineItems(Context context, final List<? extends ResourceItem> parsedList, final String pathToDirectory) {
        if (parsedList != null && parsedList.size() > 0) {
            initExecutorServiceIfNeeded();
            Toast.makeText(context, R.string.offline_file_will_be_available_offline, Toast.LENGTH_SHORT).show();
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveResourceItemsInOfflineDataBase(parsedList, pathToDirectory);
                        // Unsync rows are looked for only when nothing is pending and no
                        // unprocessed row is left.
                        if (!getInfoAboutUnprocessedItems()) {
                            startDownloadIfItIsNeeded();
                        }
                    } catch (Throwable throwable) {
                        if (Config.NEED_LOG) {
                            throwable.printStackTrace();
                        }
                    }

                }
            });
        }

    }

    /**
     * Marks every row unprocessed again so each one has its metadata fetched and compared anew.
     * This is skipped when an offline command is running, and that check is made on the executor
     * thread, not at call time.
     */
    public synchronized void startSynchronizeOfflineItems() {
        initExecutorServiceIfNeeded();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isOfflineSynchronizing()) {
                        UpdateBuilder builder = offlineItemDao.updateBuilder();
                        builder.updateColumnValue("state", OfflineItem.OfflineItemStatus.Unproccessed);
                        builder.update();
                        if (!getInfoAboutUnprocessedItems()) {
                            startDownloadIfItIsNeeded();
                        }
                    }
                } catch (Throwable throwable) {
                    if (Config.NEED_LOG) {
                        throwable.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Handles the metadata answer for the row in listResourceItemRequestsIds. On success the row
     * is re-marked and the chain moves on at once. On failure a 404 deletes the row and its file;
     * any other failure waits 15 seconds before trying again.
     */
    private void handleGetResource(long requestId, Intent intent, int resultCode, Bundle parameters) {


        ElrovelApplication application = ElrovelApplication.getApplication();
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "handleGetResource,resultCode:" + resultCode);
        }

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL: {
                // Success sets syncing without notifying; onServiceResult notifies after this
                // returns.
                offlineStatus = 0;
                // The fetched item is looked up in the application's data by request id; when it
                // is null the row is left unchanged, but the request is still cleared below.
                ResourceItem resourceItem = (ResourceItem) application.getData(requestId, true);
                if (resourceItem != null) {
                    if (listResourceItemRequestsIds.containsKey(requestId)) {

                        OfflineItem offlineItem = listResourceItemRequestsIds.get(requestId);
                        if (Config.NEED_LOG)
                            Log.d(getClass().getName(), "listResourceItemRequestsIds offlineItem.getId():" + offlineItem.getId());

                        OfflineItem updatedItem = new OfflineItem(offlineItem);
                        // A row not yet downloaded, or one whose local modified time is before the
                        // server's, becomes Unsync so the offline command fetches it; otherwise it
                        // becomes Sync. E.g. local 10:00 and server 11:00 give Unsync, while equal
                        // times give Sync. init copies the server fields in every branch.
                        if (!updatedItem.isDownloaded()) {
                            updatedItem.init(resourceItem);
                            updatedItem.setStatus(OfflineItem.OfflineItemStatus.Unsync);
                        } else {
                            if (updatedItem.getModified().before(resourceItem.getModified())) {
                                updatedItem.init(resourceItem);
                                updatedItem.setStatus(OfflineItem.OfflineItemStatus.Unsync);
                            } else {
                                updatedItem.init(resourceItem);
                                updatedItem.setStatus(OfflineItem.OfflineItemStatus.Sync);
                            }
                        }
                        try {
                            // If the server id is not yet a key in the table, a new row is created
                            // from the server data and the old row is deleted, together with the
                            // file named after the old id. A null server id goes to update.
                            if (resourceItem.getId() != null && !offlineItemDao.idExists(resourceItem.getId())) {
                                if (Config.NEED_LOG) {
                                    Log.d(getClass().getName(), "!offlineItemDao.idExists(resourceItem.getId()) resourceItem.getId():" + resourceItem.getId() + ",status:" + offlineItem.getStatus());
                                }
                                offlineItemDao.create(updatedItem);
                                deleteOfflineItem(listResourceItemRequestsIds.get(requestId));
                            } else {
                                offlineItemDao.update(updatedItem);
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }

                    }
                }
                // Cleared before the next lookup, because getInfoAboutUnprocessedItems returns
                // early while this map holds any request.
                listResourceItemRequestsIds.remove(requestId);
                if (!getInfoAboutUnprocessedItems()) {
                    startDownloadIfItIsNeeded();
                }
                break;
            }
            case Command.RESULT_FAILURE: {
                // Status -3 stays until a later success or finish(); onServiceResult sends it to
                // listeners after this returns.
                offlineStatus = -3;
                if (parameters != null) {
                    if (parameters.containsKey("errorStatusCode")) {
                        int statusCode = parameters.getInt("errorStatusCode");
                        // A 404 removes the row and its offline file, so the chain continues at
                        // once with no delay.
                        if (statusCode == 404) {

                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "statusCode:" + statusCode);
                            }
                            try {
                                deleteOfflineItem(listResourceItemRequestsIds.get(requestId));
                                listResourceItemRequestsIds.remove(requestId);
                                if (!getInfoAboutUnprocessedItems()) {
                                    startDownloadIfItIsNeeded();
                                }
                                updateListeners();
                                // Returning skips the delayed retry below; if the deletion throws,
                                // control falls through to that retry instead.
                                return;
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        } else {
                            // Other codes are kept for getErrorStatusCode and for the failure
                            // message.
                            errorStatusCode = statusCode;
                            if (parameters.containsKey("errorResponseMessage")) {
                                errorStatusMessage = (String) parameters.get("errorResponseMessage");
                            } else {
                                errorStatusMessage = null;
                            }
                        }
                    } else {
                        // A failure without a code clears the previous error; when parameters is
                        // null, the previous values remain.
                        errorStatusCode = 0;
                        errorStatusMessage = null;
                    }
                }
                // The id is dropped before the wait so the retry can issue a fresh request. The
                // same row, still unprocessed, is normally picked again after 15000 ms on the
                // handler's thread, and finish() removes this pending retry.
                listResourceItemRequestsIds.remove(requestId);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!getInfoAboutUnprocessedItems()) {
                            startDownloadIfItIsNeeded();
                        }
                    }
                }, 15000);
                break;
            }
        }
    }

    /**
     * Stops all running work first through finish(), which resets the status and drops pending
     * requests, then deletes each row and its file in one batch. Listeners are called directly on
     * the calling thread with -4, not through the handler, and the chain is restarted afterwards
     * on that same thread.
     */
    public void remove(final ArrayList<OfflineItem> offlineItems) {
        if (offlineItems != null && offlineItems.size() > 0) {
            try {
                if (Config.NEED_LOG) {
                    Log.d(getClass().getName(), "remove,start");
                }
                finish();
                offlineItemDao.callBatchTasks(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (OfflineItem item : offlineItems) {
                            deleteOfflineItem(item);
                        }
                        for (WeakReference<OnOfflineResultListener> reference : listeners) {
                            try {
                                OnOfflineResultListener onOfflineResultListener = reference.get();
                                if (onOfflineResultListener == null) {
                                    listeners.remove(reference);
                                } else {
                                    updateOfflineStatusMessage();
                                    onOfflineResultListener.onOfflineResult(-4, null);
                                }

                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                        // finish() left no request ids and no offline command, so this can start
                        // the next metadata request or offline command right away.
                        if (!getInfoAboutUnprocessedItems()) {
                            startDownloadIfItIsNeeded();
                        }
                        return null;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Removes the row, then the offline copy named by the row id plus the lower-cased text after
     * the last dot in its name: id "abc" with name "Report.PDF" gives "abc.pdf" in the user's
     * offline folder. A name without a dot uses the whole name as the extension, so "notes" gives
     * "abc.notes". A missing file is ignored.
     */
    private void deleteOfflineItem(OfflineItem offlineItem) throws SQLException {
        int result = offlineItemDao.delete(offlineItem);
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "remove offline file,result:" + result + ",path:" + offlineItem.getPath() + ",id:" + offlineItem.getId());
        }

        String[] chunks = offlineItem.getName().split("\\.");
        // Locale.ENGLISH keeps the lower-casing independent of the device language.
        String extension = chunks[chunks.length - 1].toLowerCase(Locale.ENGLISH);

        String outFileName = offlineItem.getId() + "." + extension;
        String offlineDirectoryUriUser = ElrovelApplication.getApplication().getOfflinePathForUser();
        String filePathToDelete = offlineDirectoryUriUser + "/" + outFileName;
        File fileToDelete = new File(filePathToDelete);
        if (fileToDelete.delete()) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "remove offline file from device");
            }
        }
    }

    /**
     * Tracks the offline command started by startDownloadIfItIsNeeded. Success clears the request
     * id, sets status 1 and looks for more work on the executor. A non-stopping failure records
     * the error but keeps the request id, so isOfflineSynchronizing stays true and no new work
     * starts. Progress keeps status 0, and other result codes change nothing.
     */
    private void handleSynchronizingOfflineItems(long requestId, Intent intent, int resultCode, Bundle parameters) {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "handleSynchronizingOfflineItems,resultCode:" + resultCode);
        }

        switch (resultCode) {
            case Command.RESULT_SUCCESSFUL: {
                offlineDownloadRequestId = -1;
                offlineStatus = 1;
                // Needed after finish() or remove(), which null the executor.
                initExecutorServiceIfNeeded();
                executorService.execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (!getInfoAboutUnprocessedItems()) {
                                startDownloadIfItIsNeeded();
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }


                    }
                });


                break;
            }
            case Command.RESULT_FAILURE_NOT_STOP: {
                offlineStatus = -3;
                if (parameters != null) {
                    if (parameters.containsKey("errorStatusCode"))
                        errorStatusCode = (Integer) parameters.get("errorStatusCode");
                    else
                        errorStatusCode = 0;
                    if (parameters.containsKey("errorResponseMessage"))
                        errorStatusMessage = (String) parameters.get("errorResponseMessage");
                    else
                        errorStatusMessage = null;
                } else {
                    errorStatusMessage = null;
                    errorStatusCode = 0;
                }
                break;
            }
            case Command.RESULT_PROGRESS: {
                offlineStatus = 0;
                break;
            }
            default: {
            }
        }

    }

    /**
     * Handles only ids this helper issued: GET_RESOURCE ids held in listResourceItemRequestsIds
     * and OfflineCommand ids equal to offlineDownloadRequestId. Every handled result ends with a
     * message refresh and a listener update.
     */
    @Override
    public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle parameters) {
        boolean needToUpdate = false;
        if (intent != null && intent.getAction() != null && intent.getAction().equals("action.GET_RESOURCE")) {
            if (listResourceItemRequestsIds.containsKey(requestId)) {
                handleGetResource(requestId, intent, resultCode, parameters);
                needToUpdate = true;
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().equals("action.OfflineCommand")) {
            if (offlineDownloadRequestId == requestId) {
                handleSynchronizingOfflineItems(requestId, intent, resultCode, parameters);
                needToUpdate = true;
            }
        }
        if (needToUpdate) {
            updateOfflineStatusMessage();
            updateListeners();
        }
    }

    /**
     * Prunes cleared references, then posts one callback per live listener. Each callback reads
     * offlineStatus and rebuilds the message when it runs, not when it is posted. A listener
     * therefore gets the latest status, and quick changes can deliver the same value more than
     * once.
     */
    private void updateListeners() {
        for (WeakReference<OnOfflineResultListener> reference : listeners) {
            final OnOfflineResultListener onOfflineResultListener;
            try {
                onOfflineResultListener = reference.get();
                if (onOfflineResultListener == null) {
                    listeners.remove(reference);
                } else {
                    if (Config.NEED_LOG) {
                        Log.d(getClass().getName(), "updateListeners offlineStatus:" + offlineStatus);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateOfflineStatusMessage();
                            if (Config.NEED_LOG) {
                                Log.d(getClass().getName(), "updateListeners offlineStatus:" + offlineStatus);
                            }
                            onOfflineResultListener.onOfflineResult(offlineStatus, offlineStatusMessage);
                        }
                    });
                }

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * For status -3, the server message is appended when there is one. Without it, connectivity is
     * checked now to pick between the unexpected-error and the no-connection text. Other status
     * values leave the message unchanged.
     */
    private void updateOfflineStatusMessage() {
        if (offlineStatus == 1) {
            offlineStatusMessage = context.getString(R.string.offline_files_synced);
        } else if (offlineStatus == 0) {
            offlineStatusMessage = context.getString(R.string.offline_files_syncing);
        } else if (offlineStatus == -3) {
            if (errorStatusMessage != null) {
                offlineStatusMessage = context.getString(R.string.offline_files_syncing_failed) + " " + errorStatusMessage;
            } else {
                if (NetworkUtility.hasConnection(context)) {
                    offlineStatusMessage = context.getString(R.string.offline_files_syncing_failed_unexpected_error);
                } else {
                    offlineStatusMessage = context.getString(R.string.offline_files_syncing_failed_no_connection);
                }
            }
        }
    }

    /**
     * Starts one offline command when an unsync row exists, or else reports status 1. It is
     * skipped while a command runs, and also on an interrupted thread, so an executor task
     * interrupted by finish()'s shutdownNow starts nothing.
     */
    private synchronized void startDownloadIfItIsNeeded() {
        if (!isOfflineSynchronizing() && Thread.currentThread() != null && !Thread.currentThread().isInterrupted()) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "startDownloadIfItIsNeeded yes");
            }
            try {
                OfflineItem offlineItem;
                try {
                    offlineItem = offlineItemDao.queryForFirst(preparedQueryFileUnsync);
                    if (offlineItem != null) {
                        if (Config.NEED_LOG) {
                            Log.d(getClass().getName(), "startDownloadIfItIsNeeded yes yes");
                        }
                        // The command carries no bundle; its id is stored so that only its results
                        // are handled and isOfflineSynchronizing turns true.
                        offlineDownloadRequestId = ElrovelApplication.getApplication().getDownloadExecutorHelper().executeCommand("action.OfflineCommand", null, true);
                        if (offlineStatus != 0) {
                            offlineStatus = 0;
                            updateOfflineStatusMessage();
                            updateListeners();
                        }
                    } else {
                        if (Config.NEED_LOG) {
                            Log.d(getClass().getName(), "startDownloadIfItIsNeeded yes no,offlineStatus:" + offlineStatus);
                        }
                        // With no unsync row left the status returns to 1, and listeners hear of
                        // it only when it changed.
                        if (offlineStatus != 1) {
                            offlineStatus = 1;
                            updateOfflineStatusMessage();
                            updateListeners();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "startDownloadIfItIsNeeded no");
            }
        }
    }

    public int getOfflineStatus() {
        return offlineStatus;
    }

    public int getErrorStatusCode() {
        return errorStatusCode;
    }

    public String getErrorStatusMessage() {
        return errorStatusMessage;
    }

    /**
     * True while an offline command id is stored, from the command's start until its success
     * result or finish(); a non-stopping failure leaves it true.
     */
    public boolean isOfflineSynchronizing() {
        return offlineDownloadRequestId != -1;
    }

    public String getOfflineStatusMessage() {
        return offlineStatusMessage;
    }

    /**
     * Interrupts and drops the executor, cancels the pending metadata request and the offline
     * command, and removes every pending handler task, including queued listener callbacks and the
     * 15 second retry. Status then returns to 1 with the error cleared, and listeners are told
     * only if it was not already 1. The helper stays usable, since later calls recreate the
     * executor.
     */
    public void finish() {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "finish");
        }
        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }
        ElrovelApplication application = ElrovelApplication.getApplication();
        if (listResourceItemRequestsIds.size() > 0) {
            for (Long requestId : listResourceItemRequestsIds.keySet()) {
                application.getCommandProcessExecutorHelper().cancelRequest(requestId);
            }
            // Cleared so that late results for the cancelled ids are ignored by onServiceResult.
            listResourceItemRequestsIds.clear();
        }
        DownloadExecutorHelper downloadExecutorHelper = application.getDownloadExecutorHelper();

        if (offlineDownloadRequestId != -1) {
            downloadExecutorHelper.cancelRequest(offlineDownloadRequestId);
            offlineDownloadRequestId = -1;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (offlineStatus != 1) {
            offlineStatus = 1;
            errorStatusCode = 0;
            errorStatusMessage = null;
            updateOfflineStatusMessage();
            updateListeners();
        }
    }

    /**
     * The identity check keeps a listener from being registered twice; cleared references are
     * pruned in updateListeners and remove(), not here.
     */
    public void addWeakListener(OnOfflineResultListener onOfflineResultListener) {
        if (onOfflineResultListener != null) {
            // skip listeners that are already registered
            for (WeakReference<OnOfflineResultListener> reference : listeners) {
                if (reference.get() == onOfflineResultListener) {
                    return;
                }
            }
            listeners.add(new WeakReference<OnOfflineResultListener>(onOfflineResultListener));
        }
    }

    /**
     * The copy-on-write list allows removal during this iteration, and references that are already
     * cleared are skipped.
     */
    public void removeWeakListener(OnOfflineResultListener onOfflineResultListener) {
        if (onOfflineResultListener != null) {
            for (WeakReference<OnOfflineResultListener> reference : listeners) {
                if (reference.get() != null) {
                    if (reference.get() == onOfflineResultListener) {
                        listeners.remove(reference);
                    }
                }
            }
        }
    }


}
