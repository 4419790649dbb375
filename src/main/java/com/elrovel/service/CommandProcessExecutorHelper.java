/*
 * Helper typed to a CommandProcessExecutor, so every request it starts goes to that executor.
 */
package com.elrovel.service;

import android.content.Context;

public class CommandProcessExecutorHelper extends BaseExecutorHelper {
	public CommandProcessExecutorHelper(Context context,CommandProcessExecutor executor) {
		super(context,executor);
	}

}
