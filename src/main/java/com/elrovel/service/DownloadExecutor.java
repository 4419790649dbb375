/*
 * Executor that turns intents into download work. createCommand maps "action.DOWNLOAD" and
 * "action.OfflineCommand" to their command classes and returns null for a null intent, a missing
 * action or any other action.
 */
package com.elrovel.service;

import android.content.Context;
import android.content.Intent;

import com.elrovel.service.commands.DownloadCommand;
import com.elrovel.service.commands.OfflineCommand;

public class DownloadExecutor extends BaseExecutor{
    public DownloadExecutor(Context context) {
        super(context);
    }


    @Override
    protected Command createCommand(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.getAction() == null) {
            return null;
        }

        if ("action.DOWNLOAD".equals(intent.getAction())) {
            return new DownloadCommand(context, intent);
        } else if ("action.OfflineCommand".equals(intent.getAction())) {
            return new OfflineCommand(context, intent);
        }

        return null;

    }
}
