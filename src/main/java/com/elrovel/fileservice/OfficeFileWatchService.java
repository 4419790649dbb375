package com.elrovel.fileservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.model.FileItem;
import com.elrovel.utils.Utils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 *         Service for monitoring files which are part of the "Office folder". 
 */
public class OfficeFileWatchService extends Service
{

    private static final String                                     PARAM_ADD_OBSERVER     = "add_observer";

    /**
     * Quiet period before an upload: each new event for a file restarts this 3000 ms wait, so a
     * burst of saves causes one upload.
     */
    private static final long                                       START_FILE_UPLOAD_DELAY = TimeUnit.SECONDS.toMillis(3);

    private static final String                                     CANCEL_MARK            = "cancel_mark";

    private Handler                                                 handler                = new Handler();
    private boolean                                                 isWatching             = false;
    private Logger                                                  LOG                    = LoggerFactory.getLogger(getClass());
    /**
     * Keyed by file path; each value holds the observer on the file's parent folder and that
     * file's upload runnable. Keys must equal the absolute path onEvent builds, or events never
     * reach the runnable. Observers read it on their own threads while the main thread changes it.
     */
    private ConcurrentHashMap<String, Pair<FileObserver, OfficeFileSyncRunnable>> fileWatcherCollection  = new ConcurrentHashMap<String, Pair<FileObserver, OfficeFileSyncRunnable>>();

    /**
     * @param intent
     * @return the intent with CANCEL_MARK attached
     */
    private static Intent markedAsCancelIntent(Intent intent)
    {
        intent.putExtra(CANCEL_MARK, true);
        return intent;
    }

    /**
     * Checks for a cencelation params in an intent
     * @param intent the intent to check
     * @return true if intent contains a cancel mark.
     */
    public static boolean isCancelIntent(Intent intent)
    {
        if (intent != null && intent.getBooleanExtra(CANCEL_MARK, false))
        {
            return true;
        }
        return false;
    }

    /**
     * Method for starting the service from outside
     * @param context
     */
    public static void startSelf(Context context)
    {
        context.startService(new Intent(context, OfficeFileWatchService.class));
    }

    /**
     * Method for starting the service from outside with an intent attached
     * @param context
     */
    public static void startSelfAddFileObserver(Context context, String filePath)
    {
        Intent intent = new Intent(context, OfficeFileWatchService.class);
        // The path is used as given as the map key, so pass it in absolute form to match event
        // paths.
        intent.putExtra(PARAM_ADD_OBSERVER, filePath);
        context.startService(intent);
    }

    /**
     * Method for stoppping the service from outside
     * @param context
     */
    public static void cancel(Context context)
    {
        context.startService(markedAsCancelIntent(new Intent(context, OfficeFileWatchService.class)));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        if (Config.NEED_LOG) LOG.trace("onCreate");
        // Observers built here are not started, because isWatching is still false; startWatching
        // starts them on the first start command.
        if (Utils.isUserAuth(this))
        {
            initObservers();
        }
        else
        {
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        if (Config.NEED_LOG) LOG.trace(OfficeFileWatchService.class.getSimpleName(), "onDestroy file service");
        clearWatchCollection();
        super.onDestroy();
    }

    /**
     * Removes all file observers which this service is monitoring
     */
    private void clearWatchCollection()
    {
        // removeObserver leaves entries in the map, so iterating while calling it is allowed; the
        // map is emptied afterwards.
        for (Map.Entry<String, Pair<FileObserver, OfficeFileSyncRunnable>> entry : fileWatcherCollection.entrySet())
        {
            removeObserver(entry.getKey());
        }
        fileWatcherCollection.clear();
    }

    /**
     * Stops all file observers from this service
     */
    private void stopWatching()
    {
        isWatching = false;
        // With the map emptied, a later startWatching rebuilds every observer from the database.
        clearWatchCollection();
    }

    /**
     * Method for starting the file observers of all watched files. When a change is spotted,
     * initializes an upload task.
     */
    private void startWatching()
    {
        if (Utils.isUserAuth(this))
        {
        	if (Config.NEED_LOG) LOG.trace("startWatching");
            // isWatching is set before initObservers, so any observer created now is started in
            // initFileObserver.
            isWatching = true;
            initObservers();
            // Now start all file observers.
            for (Map.Entry<String, Pair<FileObserver, OfficeFileSyncRunnable>> entry : fileWatcherCollection.entrySet())
            {
                // Entries made earlier, such as in onCreate, are still stopped and are started
                // here.
                entry.getValue().first.startWatching();
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (Config.NEED_LOG) 
    	{
    		LOG.trace("onStartCommand");
    		Log.d(getClass().getSimpleName(), "onStartCommand,isWatching:" + isWatching);
    	}
        // A null intent from a sticky restart counts as not cancelling; losing authentication
        // stops the service just as a cancel does.
        if (!isCancelIntent(intent) && Utils.isUserAuth(this))
        {
            if (!isWatching)
            {
                startWatching();
            }
            // Whether to start a file observer for the file passed in the intent
            if (isFileObserveIntent(intent))
            {
                handleFileObserveIntent(intent);
            }
            return Service.START_STICKY;

        }
        else
        {
            stopWatching();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
    }

    /**
     * Checks if the service was started with intent which indicates that it should 
     * start listening for a certain file changes.
     * @param intent
     * @return true if the intent is file observe intent
     */
    private boolean isFileObserveIntent(Intent intent)
    {
        if (intent == null)
        {
            return false;
        }
        return intent.hasExtra(PARAM_ADD_OBSERVER);
    }

    /**
     * Chacks the intent for an action that service should start a file observer.
     * @param intent
     */
    private void handleFileObserveIntent(Intent intent)
    {
        if (intent.hasExtra(PARAM_ADD_OBSERVER))
        {
            addObserver(intent.getStringExtra(PARAM_ADD_OBSERVER));
        }

    }

    /**
     * Adds file observers for all office files stored in the local database.
     */
    private void initObservers()
    {
        if (Config.NEED_LOG) LOG.trace("initObservers");
        if (Config.NEED_LOG) Log.d(getClass().getSimpleName(), "initObservers");
        try
        {
            // uploadType 2 is the same value the sync runnable filters on and uploads with.
            List<FileItem> items = ElrovelApplication.getApplication().getDatabaseHelper().getFileItemDao().queryBuilder().where()
                                                       .eq("uploadType", FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE)
                                                       .query();
            if (items != null)
            {
                for (FileItem item : items)
                {
                    addObserver(item.getPath());
                }
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            if (Config.NEED_LOG) LOG.trace("SQLException in initObservers:", e);
        }

    }

    /**
     * Starts a file observer for the provided file.
     */
    public void addObserver(String path)
    {
        // A path already watched is ignored; a path whose parent folder is missing is not stored,
        // so adding it later tries again.
        if (!fileWatcherCollection.containsKey(path))
        {
            if (Config.NEED_LOG)  LOG.trace("AddObserver  path:" + path);
            if (Config.NEED_LOG) Log.d(getClass().getSimpleName(), "AddObserver  path:" + path);
            FileObserver fileObserver = initFileObserver(path);
            if (fileObserver != null)
            {
                OfficeFileSyncRunnable runnable = new OfficeFileSyncRunnable(path);
                fileWatcherCollection.put(path, new Pair<FileObserver, OfficeFileSyncRunnable>(fileObserver, runnable));
            }
        }
    }

    /**
     * Stops listening for changes in the file
     * @param path
     */
    public void removeObserver(String path)
    {
        if (fileWatcherCollection.containsKey(path))
        {
            if (Config.NEED_LOG) LOG.trace("RemoveObserver  path:" + path);
            if (Config.NEED_LOG) Log.d(getClass().getSimpleName(), "RemoveObserver  path:" + path);
            Pair<FileObserver, OfficeFileSyncRunnable> tuple = fileWatcherCollection.get(path);
            // Cancels a pending upload and stops the observer but keeps the map entry;
            // clearWatchCollection removes it.
            handler.removeCallbacks(tuple.second);
            tuple.first.stopWatching();
        }
    }

    /**
     * Creates a file observer on the parent folder of the file. The observer is started
     * only if the service is already watching.
     */
    private FileObserver initFileObserver(final String filePath)
    {
        // The folder is observed, not the file, so events for every file in it arrive; only names
        // that match a map key lead to an upload.
        final File parentFolder = new File(filePath).getParentFile();
        if (parentFolder != null && parentFolder.exists())
        {
        	if (Config.NEED_LOG)
        	{
        		LOG.trace("initFileObserver parentFolder:" + parentFolder.getAbsolutePath() + ",filePath:" + filePath);
        		Log.d(getClass().getSimpleName(), "initFileObserver parentFolder:" + parentFolder.getAbsolutePath() + ",filePath:" + filePath);
        	}
            // MOVED_TO sees a copy saved by a move into the folder, MODIFY one written in place
            // through the content URI.
            @SuppressWarnings("deprecation")
			FileObserver fileObserver = new FileObserver(parentFolder.getAbsolutePath(), FileObserver.MOVED_TO | FileObserver.MODIFY)
            {

                @Override
                public void onEvent(int event, String path)
                {
                    if (path != null)
                    {
                        // The event path is relative to the folder; it is rebuilt into an absolute
                        // path to look up the map key.
                        File file = new File(parentFolder, path);
                        if (Config.NEED_LOG) 
                        {
                        	LOG.trace("fileObserver ON EVENT Path:" + path);	                        	
                        	Log.d(OfficeFileWatchService.this.getClass().getSimpleName(), "fileObserver ON EVENT Path:" + path + ",full path:" + file.getAbsolutePath());
                        }
                        // FileObserver calls onEvent on its own thread; the upload is posted to
                        // the service handler.
                        restartHandler(file.getAbsolutePath());
                    }
                    else
                    {
                    	if (Config.NEED_LOG) 
                    	{
                    		LOG.trace("filePath:" + filePath + ",path is null");
                    		Log.d(OfficeFileWatchService.this.getClass().getSimpleName(), "filePath:" + filePath + ",path is null");
                    	}
                    }

                }
            };

            // We should start listening immediatly  
            if (isWatching)
            {
                fileObserver.startWatching();
            }
            	return fileObserver;
        }
        else
        {
            if (Config.NEED_LOG) 
            {
            	LOG.trace("initFileObserver parentFolder is null or does not exist,filePath:" + filePath);
            	Log.d(getClass().getSimpleName(), "initFileObserver parentFolder is null or does not exist,filePath:" + filePath);                	
            }
            return null;
        }

    }

    // All these methods take a file path which is a key of fileWatcherCollection
    private void restartHandler(String path)
    {
        // Debounce: for events at 0 s and 2 s the runnable runs once, at 5 s.
        stopHandler(path);
        startHandler(path);
    }

    private void stopHandler(String path)
    {
        // Unknown paths, such as other files in a watched folder, are ignored.
        if (fileWatcherCollection.containsKey(path))
        {
            handler.removeCallbacks(fileWatcherCollection.get(path).second);
        }
    }

    private void startHandler(String path)
    {
        if (fileWatcherCollection.containsKey(path))
        {
            handler.postDelayed(fileWatcherCollection.get(path).second, START_FILE_UPLOAD_DELAY);
        }
    }

    /** 
     * 		Utility method for debug perposes, which prints the content of fileWatcherCollection.
     */
    private void printMap()
    {
        int i = 0;
        for (Map.Entry<String, Pair<FileObserver, OfficeFileSyncRunnable>> entry : fileWatcherCollection.entrySet())
        {
        	String msg = "[" + i + "] PATH:" + entry.getKey() + " FILE RUNNABLE:" + entry.getValue().second.getFilePath();
            LOG.trace(msg);
        	Log.e(getClass().getSimpleName(), msg);
        	i++;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** 
     *         File service runnable which upload specific file from the path to 
     *         ther server. 
     */
    private class OfficeFileSyncRunnable implements Runnable
    {

        private String filePath;

        public OfficeFileSyncRunnable(String filePath)
        {
            this.filePath = filePath;
        }

        public String getFilePath()
        {
            return filePath;
        }

        /**
         * Runs on the service handler. Authentication and the database are checked again at run
         * time, so a file dropped from the set after the event is not uploaded.
         */
        public void run()
        {
            if (Utils.isUserAuth(OfficeFileWatchService.this))
            {
            	if (Config.NEED_LOG) 
            	{
            		if (Looper.getMainLooper().getThread() == Thread.currentThread())
            		{
            			LOG.trace("syncRunnable start in main thread");
            		}
            		else
            		{
            			LOG.trace("syncRunnable start in not main thread");
            		}
            	}
            	
                try
                {
                    FileItem item = ElrovelApplication.getApplication().getDatabaseHelper().getFileItemDao().queryBuilder().where()
                                                                .eq("uploadType", FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE).and().eq("path", filePath)
                                                                .queryForFirst();
                    if (item != null)
                    {
                        List<FileInfo> fileInfoList = new ArrayList<FileInfo>();
                        File file = new File(filePath);
                        // Only the watched file itself is uploaded, even though its whole folder
                        // is observed.
                        fileInfoList.add(Utils.getFileInfoByUri(getApplication(), Uri.fromFile(file)));
                        
                        if (Config.NEED_LOG)
                        {
                        	String msg = "FILE CHANGES FOUND, Upload:" + filePath;
                        	LOG.trace("SyncRunnable " + msg);
                        	Log.e(OfficeFileWatchService.this.getClass().getSimpleName(), msg);
                        	printMap();
                        } 
                        
                        // Uploads to the item's stored upload path and resumable folder id, tagged
                        // with uploadType 2.
                        ElrovelApplication.getApplication().getBackupHelper().upload(fileInfoList, item.getUploadPath(),item.getResumableUploadFolderId(), FileItem.FILE_UPLOAD_OFFICE_OPENED_TYPE);                        
                    }                    
                   if (Config.NEED_LOG)
                   {
	                   	if (Looper.getMainLooper().getThread() == Thread.currentThread())
	        			{
	        				LOG.trace("syncRunnable end in main thread");
	        			}
	        			else
	        			{
	        				LOG.trace("syncRunnable end in not main thread"); 				
	        			} 
                   }
                }
                catch (SQLException e)
                {
                    e.printStackTrace();
                    if (Config.NEED_LOG) LOG.trace("sqlite exception in sync runnable", e);
                }
            }
        }

    }
}
