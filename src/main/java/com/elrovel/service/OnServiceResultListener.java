/*
 * Callback through which executors report each request's result code and parameters, keyed by
 * request id.
 */
package com.elrovel.service;

import android.content.Intent;
import android.os.Bundle;

public interface OnServiceResultListener {

    void onServiceResult(long requestId, Intent intent, int resultCode, Bundle parameters);
}
