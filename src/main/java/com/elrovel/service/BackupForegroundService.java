/*
 * Started service that keeps backup work in the foreground behind one ongoing notification. Static
 * helpers start it, stop it, push progress and cancel it, all by sending intents. onStartCommand
 * builds the notification once per instance, calls startForeground on the first command, then acts
 * on the intent: a cancel mark stops the service, the scheduled action either runs a backup and
 * reschedules through BackupScheduler or drops the schedule when the user is not authenticated,
 * and the progress action redraws the notification. isStarted and notificationBuilder are kept per
 * instance and are lost when the service is destroyed.
 */
package com.elrovel.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.elrovel.activity.MainPageActivity;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.settings.Settings;
import com.elrovel.utils.AlarmUtils;
import com.elrovel.utils.Utils;

public class BackupForegroundService extends Service{

    /**
     * Action of the alarm set by BackupScheduler; its hashCode is the alarm request code, so
     * scheduling and unscheduling must use this same string to match.
     */
    public static final String ACTION_SCHEDULED = "BackupForegroundService.ACTION_SCHEDULED";
    public static final String ACTION_DEFAULT = "BackupForegroundService.ACTION_DEFAULT";
    public static final String ACTION_UPDATE_PROGRESS = "BackupForegroundService.ACTION_UPDATE_PROGRESS";
    public static final String EXTRA_PROGRESS_VALUE = "EXTRA_PROGRESS_VALUE";
    public static final String EXTRA_PROGRESS_TEXT = "EXTRA_PROGRESS_TEXT";
    public static final String BACKUP_FOREGROUND_CHANNEL_ID = "BACKUP_FOREGROUND_CHANNEL_ID";
    /**
     * The same id is passed to every startForeground call, so progress updates replace the one
     * notification rather than adding another.
     */
    public static final int NOTIFICATION_ID = 1001;
    private static final String CANCEL_MARK = "cancel_mark";


    /**
     * Ensures startForeground runs only on the first command of this instance.
     */
    private boolean isStarted = false;
    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * A null intent, as delivered on a sticky restart, is never treated as a cancel.
     */
    public static boolean isCancelIntent(Intent intent) {
        return intent != null && intent.getBooleanExtra(CANCEL_MARK, false);
    }

    /**
     * From Android O on, startForegroundService is required for starting in the background. The
     * service must then call startForeground soon, which onStartCommand does on its first
     * command, a cancel included.
     */
    public static void startSelf(Context context){
        Intent intent = new Intent(context, BackupForegroundService.class);
        intent.setAction(ACTION_DEFAULT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public static void stopSelf(Context context){
        Intent intent = new Intent(context, BackupForegroundService.class);
        context.stopService(intent);
    }

    /**
     * Progress travels as a start command, so a call while the service is not running starts it.
     * Values of 0 or below leave the progress bar unchanged.
     */
    public static void updateProgress(Context context, int value, String progressText){
        Intent intent = new Intent(context, BackupForegroundService.class);
        intent.putExtra(EXTRA_PROGRESS_VALUE, value);
        intent.putExtra(EXTRA_PROGRESS_TEXT, progressText);
        intent.setAction(ACTION_UPDATE_PROGRESS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * This intent has no action, so onStartCommand reaches only the cancel check for it.
     */
    public static void cancel(Context context) {
        Intent intent = new Intent(context, BackupForegroundService.class);
        intent.putExtra(CANCEL_MARK, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Built once and reused, so later progress updates keep the icon, colour and tap action
        // set here.
        if (notificationBuilder == null){
            Intent notificationIntent = new Intent(this, MainPageActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Tapping the notification brings MainPageActivity forward, with the flags reusing an
            // existing instance at the top.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder = new NotificationCompat.Builder(this, BACKUP_FOREGROUND_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.default_ptr_rotate)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.drawable.icon))
                    .setColor(ContextCompat.getColor(BackupForegroundService.this, R.color.blue_color))
                    .setSound(null)
                    .setVibrate(null)
                    .setContentIntent(pIntent)
                    .setContentTitle(getString(R.string.foreground_notification))
                    .setContentText(getString(R.string.foreground_notification_description));
        }

        if (!isStarted){
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
            isStarted = true;
        }

        // A cancel intent stops the service, once in the foreground: cancel starts it through
        // startForegroundService, which needs startForeground even then.
        if (isCancelIntent(intent)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // A null intent arrives when the system restarts this sticky service; then only the
        // foreground notification is shown.
        if(intent != null) {
            if (TextUtils.equals(intent.getAction(), ACTION_SCHEDULED)){
                // Without an authenticated user, the service stops, the last backup time is
                // cleared and the alarm is removed, so no further scheduled runs occur.
                if (!Utils.isUserAuth(this)){
                    stopSelf();
                    Settings.put(this, BackupScheduler.LAST_BACKUP_KEY, null);
                    AlarmUtils.unScheduleService(this, ACTION_SCHEDULED, ACTION_SCHEDULED.hashCode(), BackupForegroundService.class);
                }
                else {
                    // The time is recorded before rescheduling, so scheduleBackup sees a
                    // difference near 0 and sets a delay of almost a full day, about 86,400,000
                    // ms.
                    Settings.put(this, BackupScheduler.LAST_BACKUP_KEY, String.valueOf(System.currentTimeMillis()));
                    ElrovelApplication.getApplication().getBackupHelper().start();
                    BackupScheduler.scheduleBackup(this);
                }
            }
            else if (TextUtils.equals(intent.getAction(), ACTION_UPDATE_PROGRESS)){

                // A missing extra gives -1, which the check below skips; for example 40 draws the
                // bar at 40 of 100.
                int percent = intent.getIntExtra(EXTRA_PROGRESS_VALUE, -1);
                String progressText = intent.getStringExtra(EXTRA_PROGRESS_TEXT);
                if (percent > 0){
                    notificationBuilder.setProgress(100, percent, false);
                }

                if (progressText != null ){
                    notificationBuilder.setContentTitle(intent.getStringExtra(EXTRA_PROGRESS_TEXT));
                }
                else {
                    notificationBuilder.setContentTitle(getString(R.string.foreground_notification));
                }

                // Calling startForeground again with the same id and a new build is how the
                // changed title and progress are shown.
                startForeground(NOTIFICATION_ID, notificationBuilder.build());

            }

        }

        // START_STICKY makes the system recreate the service with a null intent if its process is
        // killed.
        return START_STICKY;
    }

}
