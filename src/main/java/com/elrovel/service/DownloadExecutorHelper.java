/*
 * Helper typed to a DownloadExecutor that only passes both arguments on to BaseExecutorHelper.
 */
package com.elrovel.service;

import android.content.Context;

public class DownloadExecutorHelper extends BaseExecutorHelper {
    public DownloadExecutorHelper(Context context,DownloadExecutor executor) {
        super(context,executor);
    }
}
