/*
 * Hands every broadcast it receives to PermissionUtils.openApplicationSettings and ignores the
 * intent's contents.
 */
package com.elrovel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PermissionNotificationClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
       PermissionUtils.openApplicationSettings(context);
    }


}
