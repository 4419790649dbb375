/*
 * Logs the user out on the device alone, with no request sent: ownExecute clears the stored user
 * in Settings, has the application prepare its logout, and posts a success result with an empty
 * bundle.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrovel.service.Command;
import com.elrovel.settings.Settings;

import java.net.MalformedURLException;
import java.net.URL;

public class LogoutCommand extends Command {
    public static final String ACTION = "action.LOGOUT";

    public LogoutCommand(Context context, Intent intent) {
	super(context, intent);
	needParseResponse = false;
    }

    @Override
    public boolean isOwnExecute() {
	return true;
    }

    @Override
    public void ownExecute() {
	Settings.logoutUser(context);
	app.prepareLogout(true);
	Bundle bundle = new Bundle();
	postResult(RESULT_SUCCESSFUL, bundle);
    }

    @Override
    protected URL getUrl() throws MalformedURLException {
	// No URL is needed, since ownExecute sends nothing.
	return null;
    }

    @Override
    protected String getRequestMethod() {
	return "DELETE";
    }
}
