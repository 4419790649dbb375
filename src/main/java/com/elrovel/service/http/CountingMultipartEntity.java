/*
 * Multipart request body that sends its bytes through a ProgressOutputStream, so the listener
 * given at construction hears of every chunk written. writeTo keeps one wrapper per target stream
 * and builds a new one only when a different target is passed.
 */
package com.elrovel.service.http;

import ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode;
import ch.boye.httpclientandroidlib.entity.mime.MultipartEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class CountingMultipartEntity extends MultipartEntity {

    private ProgressOutputStream countingOutputStream;
    private OnProgressListener progressListener;
    private OutputStream outputStream;

    public CountingMultipartEntity(OnProgressListener progressListener) {
        super(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
        this.progressListener = progressListener;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        // Rebuilding on a new target stops bytes meant for the new stream from going to the old
        // one.
        if (countingOutputStream == null || this.outputStream != outputStream) {
            this.outputStream = outputStream;
            countingOutputStream = new ProgressOutputStream(outputStream, progressListener);
        }
        super.writeTo(countingOutputStream);
    }

}
