/*
 * Reacts to media store change notifications: for each notification carrying a URI it reads the
 * newest automatic-backup FileItem from the database and posts a task to the backup helper's
 * worker handler. That task fetches camera media from the video or image store, passing that
 * item's lastModifiedDate, and hands any results to the backup helper's addFiles. The database
 * query runs where onChange is delivered; only the media scan and hand-off run on the worker.
 */
package com.elrovel.fileservice;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.model.FileItem;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *         A ContentObserver is notified if any files are newly added or removed from
 *         the storage. 
 */
public class NewMediaDetector extends ContentObserver
{

    private Logger                LOG = LoggerFactory.getLogger(getClass());

    private Context               context;

    private int                   type;

    public NewMediaDetector(Context context, Handler handler)
    {
        // Giving the handler to ContentObserver makes onChange get delivered on that handler's
        // thread.
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri)
    {
        super.onChange(selfChange, uri);

        if (uri != null)
        {
            try
            {

                final ElrovelApplication app = ElrovelApplication.getApplication();
                // Sorting by lastModifiedDate descending makes queryForFirst return the newest
                // automatic-backup item, or null when there is none.
                FileItem latestCameraItem = app.getDatabaseHelper().getFileItemDao().queryBuilder().orderBy("lastModifiedDate", false)
                                                            .where().eq("uploadType", FileItem.FILE_UPLOAD_AUTOMATIC_BACKUP_TYPE).queryForFirst();

                Handler workerHandler = app.getBackupHelper().getWorkerHandler();
                // With no worker handler available, this change notification is dropped, not
                // queued for later.
                if (workerHandler != null)
                {
                    workerHandler.post(new Runnable()
                    {
                        public void run()
                        {
                            if (Config.NEED_LOG) LOG.trace("onChange");
                            // A URI whose path segments include "video" selects the video store,
                            // any other the image store; with no earlier backup item the second
                            // argument is null.
                            List<FileInfo> listFileInfo = Utils.getLastCameraMedia(context, uri.getPathSegments().contains("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                                   latestCameraItem != null ? Long.valueOf(latestCameraItem.getLastModifiedDate()) : null);
                            if (Config.NEED_LOG) Log.d(getClass().getSimpleName(), "onChange,listFileInfo.size():" + listFileInfo.size());
                            if (Config.NEED_LOG) LOG.trace("onChange,listFileInfo.size():" + listFileInfo.size());
                            if (listFileInfo.size() > 0)
                            {
                                app.getBackupHelper().addFiles(listFileInfo);
                            }                            
                        }
                    });                    
                }

            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }
    }

}
