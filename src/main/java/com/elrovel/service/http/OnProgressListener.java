/*
 * Receives the byte count of each single write from ProgressOutputStream, not a running total.
 */
package com.elrovel.service.http;

public interface OnProgressListener {

    void onUpdate(long uploaded);

}
