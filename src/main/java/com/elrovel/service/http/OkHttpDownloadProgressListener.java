/*
 * Callback for download progress, given a read count, content length and done flag.
 */
package com.elrovel.service.http;

public interface OkHttpDownloadProgressListener {

    void update(long bytesRead, long contentLength, boolean done);
}
