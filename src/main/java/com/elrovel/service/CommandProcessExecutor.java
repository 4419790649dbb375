/*
 * Concrete BaseExecutor for general commands that adds nothing beyond its constructor.
 */
package com.elrovel.service;

import android.content.Context;

public class CommandProcessExecutor extends BaseExecutor {

	public CommandProcessExecutor(Context context) {
		super(context);
	}

}
