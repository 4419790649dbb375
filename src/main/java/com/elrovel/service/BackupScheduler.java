/*
 * Sets the alarm for the next daily backup run of BackupForegroundService, or removes it when no
 * user is authenticated. The delay comes from the last backup time stored in Settings under
 * LAST_BACKUP_KEY, which BackupForegroundService also writes.
 */
package com.elrovel.service;

import android.content.Context;
import android.text.TextUtils;

import com.elrovel.settings.Settings;
import com.elrovel.utils.AlarmUtils;
import com.elrovel.utils.Utils;

public class BackupScheduler {

    public static final String LAST_BACKUP_KEY = "backup_timer_key";
    /**
     * One day in seconds; 86,400 × 1000 = 86,400,000 ms still fits in an int.
     */
    private static final int TIMER_SECONDS = 24*60*60;

    public static void scheduleBackup(Context context) {
        Settings.getBaseUrl(context);
        if(!Utils.isUserAuth(context)) {
            AlarmUtils.unScheduleService(context, BackupForegroundService.ACTION_SCHEDULED, BackupForegroundService.ACTION_SCHEDULED.hashCode(), BackupForegroundService.class);
            return;
        }
        long delay = TIMER_SECONDS * 1000;
        String last = Settings.get(context, LAST_BACKUP_KEY);
        // Example: last backup 10 hours ago gives diff 36,000,000 and delay 86,400,000 −
        // 36,000,000 = 50,400,000 ms, i.e. 14 hours; a run overdue by any amount fires at once
        // with delay 0.
        if(!TextUtils.isEmpty(last)) {
            long lastTime = Long.valueOf(last);
            long diff = System.currentTimeMillis() - lastTime;
            if(diff >= (TIMER_SECONDS * 1000)) {
                delay = 0;
            } else {
                delay = (TIMER_SECONDS * 1000) - diff;
            }
        } else {
            // With no recorded time, the current time is stored, so the first alarm comes one full
            // day from now.
            Settings.put(context, LAST_BACKUP_KEY, String.valueOf(System.currentTimeMillis()));
        }

        AlarmUtils.scheduleService(context, delay, BackupForegroundService.ACTION_SCHEDULED.hashCode(), BackupForegroundService.ACTION_SCHEDULED, BackupForegroundService.class);
    }

}
