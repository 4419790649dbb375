/*
 * Static helpers that put account request values into a Bundle and pass it, with an action string,
 * to the application's command executor, returning whatever number the executor returns. Each
 * helper returns 0 without submitting anything when the context is null or the application has no
 * executor. getAccountInfo sends the storage-info action with an empty Bundle.
 */
package com.elrovel.service;

import android.content.Context;
import android.os.Bundle;

import com.elrovel.application.ElrovelApplication;

public class AccountHelper {

	public static long getAccountInfo(Context context) {
		if(context == null) return 0;
		CommandProcessExecutorHelper executor = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if(executor == null) return 0;

		Bundle params = new Bundle();
		return executor.executeCommand("action.STORAGE_INFO", params , true);
	}
	
	public static long createAccount(Context context, String username, String password, String email, String firstname, String lastname) {
		if(context == null) return 0;
		CommandProcessExecutorHelper executor = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if(executor == null) return 0;

		// Bundle keys are the names the create-account command reads; values may be null, since
		// putString accepts null.
		Bundle params = new Bundle();
		params.putString("email",email);
		params.putString("username",username);
		params.putString("password",password);
		params.putString("firstname",firstname);
		params.putString("lastname",lastname);

		return executor.executeCommand("action.CREATE_ACCOUNT", params , true);
	}

	public static long resetPassword(Context context, String username, String email) {
		if(context == null) return 0;
		CommandProcessExecutorHelper executor = ElrovelApplication.getApplication().getCommandProcessExecutorHelper();
		if(executor == null) return 0;

		Bundle params = new Bundle();
		// Only these two keys are sent for a password reset.
		params.putString("email",email);
		params.putString("username",username);

		return executor.executeCommand("action.RESET_PASSWORD", params , true);
	}
}
