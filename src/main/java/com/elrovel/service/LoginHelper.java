/*
 * Static entry points that queue the login and logout actions on the application's command-process
 * helper. Each returns the request id, or 0 when there is no context or helper.
 */
package com.elrovel.service;

import android.content.Context;
import android.os.Bundle;

import com.elrovel.application.ElrovelApplication;

public class LoginHelper {
	@Deprecated
	public static long login(Context context, String login, String password) {
		long requestId = 0;
		if (context != null) {
			CommandProcessExecutorHelper commandProcessExecutorHelper = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
			if (commandProcessExecutorHelper != null) {
				Bundle data = new Bundle();

				// Sent with an empty Bundle. Because the pending search is on, repeated calls made
				// while a login is pending all share that one request.
				requestId = commandProcessExecutorHelper.executeCommand("action.LOGIN_OAUTH", data, true);
			}
		}

		return requestId;
	}
	
	
	public static long logout(Context context) {
		long requestId = 0;
		if (context != null) {
			CommandProcessExecutorHelper commandProcessExecutorHelper = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
			if (commandProcessExecutorHelper != null) {
				Bundle data = new Bundle();

				// The logout action carries no parameters. A logout issued while another is
				// pending returns the pending id instead of starting a second request.
				requestId = commandProcessExecutorHelper.executeCommand("action.LOGOUT", data, true);
			}
		}

		return requestId;
	}
}
