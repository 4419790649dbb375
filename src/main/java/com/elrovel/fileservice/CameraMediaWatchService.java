package com.elrovel.fileservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;

import com.elrovel.config.Config;

/** 
 *         Background service which scans for new media uploads. 
 */
public class CameraMediaWatchService extends Service
{

    private static final String CANCEL_MARK     = "cancel_mark";

    private Handler             handler         = new Handler();
    private NewMediaDetector    imageDetector;
    private NewMediaDetector    videoDetector;

    private boolean             isWatching      = false;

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
        // A null intent, or one without the mark, counts as not cancelling.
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
        context.startService(new Intent(context, CameraMediaWatchService.class));
    }
    
    /**
     * Method for stoppping the service from outside
     * @param context
     */
    public static void cancel(Context context)
    {
        // Stopping goes through onStartCommand with a marked intent, so cancelling a service that
        // is not running creates it and then stops it again.
        context.startService(markedAsCancelIntent(new Intent(context, CameraMediaWatchService.class)));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Both detectors share the handler made on the thread that created the service, so their
        // onChange callbacks are delivered there.
        imageDetector = new NewMediaDetector(getApplicationContext(), handler);
        videoDetector = new NewMediaDetector(getApplicationContext(), handler);
    }

    @Override
    public void onDestroy()
    {
        if (Config.NEED_LOG)
        {
            Log.d(CameraMediaWatchService.class.getSimpleName(), "onDestroy file service");
        }
        stopWatching();
        super.onDestroy();
    }

    /**
     * Method for stopping the content observers
     */
    private void stopWatching()
    {
        getContentResolver().unregisterContentObserver(imageDetector);
        getContentResolver().unregisterContentObserver(videoDetector);
        isWatching = false;
    }

    /**
     * Method for starting scanning for new changes in the media storage. When a change is spotted,
     * an upload is initiated
     */
    private void startWatching()
    {
        getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, imageDetector);
        getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, videoDetector);
        isWatching = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (isCancelIntent(intent))
        {
            stopWatching();
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        // Repeated start commands must not register the observers a second time.
        if (!isWatching)
        {
            startWatching();
        }

        // If the system restarts the service it passes a null intent; isCancelIntent treats that
        // as not cancelling, so watching resumes.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // No binding
        return null;
    }

}
