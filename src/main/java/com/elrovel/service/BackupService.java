/*
 * Service that runs a daily backup loop inside the process with a java.util.Timer rather than an
 * alarm. Each start command works out the first delay from the stored last backup time, in the
 * same way as BackupScheduler and with the same key, then replaces any running timer with a new
 * one. Every tick checks authentication: with a user it records the time and starts the backup
 * helper, without one it stops the service, clears the time and ends the timer.
 */
package com.elrovel.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.settings.Settings;
import com.elrovel.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class BackupService extends Service {

	private Timer backupTimer;

	private static final int TIMER_SECONDS = 24*60*60;
	/**
	 * Same key string as BackupScheduler.LAST_BACKUP_KEY, so both read and write one shared last
	 * backup time.
	 */
	private static final String LAST_BACKUP_KEY = "backup_timer_key";

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Settings.getBaseUrl(this);
		if(!Utils.isUserAuth(this)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		long delay = TIMER_SECONDS * 1000;
		String last = Settings.get(this, LAST_BACKUP_KEY);
		if(!TextUtils.isEmpty(last)) {
			long lastTime = Long.valueOf(last);
			long diff = System.currentTimeMillis() - lastTime;
			if(diff >= (TIMER_SECONDS * 1000)) {
				delay = 0;
			} else {
				delay = (TIMER_SECONDS * 1000) - diff;
			}
		} else {
			Settings.put(this, LAST_BACKUP_KEY, String.valueOf(System.currentTimeMillis()));
		}
		// Cancelling the old timer first keeps repeated start commands from running parallel
		// backup loops.
		if(backupTimer != null) backupTimer.cancel();
		backupTimer = new Timer();
		// Runs once after delay, then again every 86,400,000 ms, timed from the end of each run;
		// the task runs on the timer's own thread.
		backupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!Utils.isUserAuth(BackupService.this)) {
					stopSelf();
					Settings.put(BackupService.this, LAST_BACKUP_KEY, null);
					backupTimer.cancel();
				} else {
					// Time is written before the backup starts, so a restart during a backup still
					// waits a full day.
					Settings.put(BackupService.this, LAST_BACKUP_KEY, String.valueOf(System.currentTimeMillis()));
					ElrovelApplication.getApplication().getBackupHelper().start();
				}
			}
		}, delay, TIMER_SECONDS * 1000);

		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The loop lives only as long as the service; the next start command sets a new timer.
		if(backupTimer != null) backupTimer.cancel();
		super.onDestroy();
	}

}
