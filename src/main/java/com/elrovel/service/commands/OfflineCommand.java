/*
 * Keeps offline copies of server files on the device. The constructor prepares the pending-item
 * query. ownExecute marks each item Downloading and fetches it through the base execute, then
 * marks it Sync, deletes its row on a 404, or puts it back to Unsync and waits before trying
 * again. getUrl sets filePath from the item's id and the extension of its name, and
 * readAndConvertDataFromServer streams the response body into that file, so the file goes wherever
 * the last getUrl call pointed. currentOfflineItem and filePath carry the state between these
 * calls.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.model.OfflineItem;
import com.elrovel.service.Command;
import com.elrovel.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

/**
 * Downloads offline items one per pass, smallest Unsync item first, and goes round again
 * until the query finds nothing left.
 */
public class OfflineCommand extends Command {

    public static final String ACTION = "action.OfflineCommand";
    public static final String EXTRA_PROGRESS_VALUE = "progress_value";

    private PreparedQuery<OfflineItem> preparedQueryGetOfflineItemToDownload;
    private Dao<OfflineItem, String> offlineItemDao;
    private OfflineItem currentOfflineItem;

    private String filePath;

    /**
     * Milliseconds to wait after a failed download; 15000 ms is 15 seconds.
     */
    public static final int SLEEP_DELAY = 15000;

    public OfflineCommand(Context context, Intent intent) {
        super(context, intent);
        ElrovelApplication application = ElrovelApplication.getApplication();
        try {
            // Set first, so the command runs through ownExecute even if preparing the query
            // throws.
            isOwnExecute = true;
            offlineItemDao = application.getDatabaseHelper().getOfflineItemDao();
            QueryBuilder<OfflineItem, String> qb = offlineItemDao.queryBuilder();
            qb.where().eq("state", OfflineItem.OfflineItemStatus.Unsync);
            qb.orderBy("size", true);
            // limit 1 keeps the query to a single row, and queryForFirst gives null once no Unsync
            // row remains, which ends the loop.
            qb.limit(1L);
            preparedQueryGetOfflineItemToDownload = qb.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void ownExecute() {
        // Each pass handles one item. The next item, or a retry, goes round the loop again rather
        // than calling ownExecute once more, so the stack stays flat however long the queue runs.
        while (true) {
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "execute()");
            }
            if (isCancelled()) {
                return;
            }
            // resultNeedPosted is switched on only around the explicit postResult calls below and
            // off again after them.
            needPostSuccessResult = true;
            resultNeedPosted = false;
            try {
                currentOfflineItem = offlineItemDao.queryForFirst(preparedQueryGetOfflineItemToDownload);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (isCancelled()) {
                return;
            }
            // Queue empty: a single success result closes the command.
            if (currentOfflineItem == null) {
                resultNeedPosted = true;
                postResult(RESULT_SUCCESSFUL, null);
                return;
            }
            try {
                // Leaving the Unsync state takes the row out of the prepared query while it
                // downloads.
                currentOfflineItem.setStatus(OfflineItem.OfflineItemStatus.Downloading);
                offlineItemDao.update(currentOfflineItem);
                resultNeedPosted = true;
                if (isCancelled()) {
                    // A cancel here undoes the mark, so the item stays pending for a later run.
                    currentOfflineItem.setStatus(OfflineItem.OfflineItemStatus.Unsync);
                    offlineItemDao.update(currentOfflineItem);
                    return;
                }
                postResult(RESULT_PROGRESS, null);
                resultNeedPosted = false;
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "before super.execute()");
            }
            countRetry = 0;
            // A failure with no answer must not see the status code of the item before.
            statusCode = 0;
            super.execute();
            if (resultCode == RESULT_SUCCESSFUL) {
                // Downloaded items leave the queue for good, and the loop moves on to the next.
                currentOfflineItem.setStatus(OfflineItem.OfflineItemStatus.Sync);
                currentOfflineItem.setDownloaded(true);
                try {
                    offlineItemDao.update(currentOfflineItem);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                continue;
            } else if (resultCode == RESULT_FAILURE || isCancelled()) {
                // 404 means the server did not find the resource, so the row is dropped rather
                // than retried; if the delete fails, control falls through to the return below.
                if (statusCode == 404) {
                    try {
                        // delete
                        offlineItemDao.delete(currentOfflineItem);
                        continue;
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Other failures, and a cancel, put the item back to Unsync. A failure then posts
                    // -3 with the result bundle, waits SLEEP_DELAY ms and tries again.
                    currentOfflineItem.setStatus(OfflineItem.OfflineItemStatus.Unsync);
                    try {
                        offlineItemDao.update(currentOfflineItem);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    resultNeedPosted = true;
                    if (isCancelled()) {
                        return;
                    }
                    postResult(RESULT_FAILURE_NOT_STOP, resultBundle);
                    resultNeedPosted = false;
                    try {
                        Thread.sleep(SLEEP_DELAY);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // A cancel during the wait stays set, so the next pass ends the command.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }

            }
            // Other result codes, when not cancelled, end the command here with the item still
            // marked Downloading.
            return;
        }
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
        URL url = null;
        // The extension is the text after the last dot, lower-cased: 'Report.PDF' is stored as
        // '<id>.pdf'; a name with no dot uses the whole name as its extension.
        String[] parts = currentOfflineItem.getName().split("\\.");
        String extension = parts[parts.length - 1].toLowerCase();
        String fileName = currentOfflineItem.getId() + "." + extension;
        filePath = app.getOfflinePathForUser() + "/" + fileName;
        // Without an authorized user the URL stays null, though filePath is still set.
        if (Settings.isUserAuthorized(context)) {
            String strUrl = ServerUrls.getDownloadUrl(context).replace("{id}", currentOfflineItem.getId());
            if (Config.NEED_LOG) {
                Log.d(getClass().getName(), "setUrl, url:" + strUrl);
            }
            url = new URL(strUrl);
        }
        return url;
    }

    @Override
    protected Bundle readAndConvertDataFromServer(ResponseBody response) throws JsonParseException, JsonMappingException, IOException,
            SQLException {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "readAndConvertDataFromServer start");
        }

        BufferedInputStream bis = new BufferedInputStream(response.byteStream());

        byte[] buffer = new byte[BUFFER_SIZE];
        int len = 0;
        File f = new File(filePath);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try {
            // A cancel also ends the copy, leaving a partial file at filePath and returning
            // normally.
            while (!isCancelled() && len != -1) {
                len = bis.read(buffer);
                if (len != -1) {
                    bos.write(buffer, 0, len);
                }
            }
            // A failed write of the last buffered bytes fails the download.
            bos.flush();
        } finally {
            try {
                // The second flush covers an exception thrown in the loop; close errors are
                // printed so they cannot hide that exception.
                bos.flush();
                bos.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            try {
                bis.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "readAndConvertDataFromServer end");
        }
        // No result bundle: the file written to filePath is the outcome.
        return null;
    }
}
