/*
 * Broadcast receiver that reacts to every delivered intent, whatever its action, by handing its
 * context to BackupScheduler.scheduleBackup.
 */
package com.elrovel.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ElrovelStartupIntentReceiver extends BroadcastReceiver {

    public ElrovelStartupIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BackupScheduler.scheduleBackup(context);
    }

}
