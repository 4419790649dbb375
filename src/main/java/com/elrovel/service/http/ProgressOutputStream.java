/*
 * Output stream that forwards each write to a wrapped stream and then reports how many bytes that
 * write carried to an optional listener.
 */
package com.elrovel.service.http;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressOutputStream extends OutputStream {

    private static final int ONE_BYTE = 1;

    private OnProgressListener listener;
    private OutputStream wrappedOutputStream;

    public ProgressOutputStream(OutputStream wrappedOutputStream, OnProgressListener listener) {
        this.listener = listener;
        this.wrappedOutputStream = wrappedOutputStream;
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // The count is reported only after the wrapped write returns, so a write that throws is
        // never counted.
        wrappedOutputStream.write(buffer, offset, length);
        incrementProgress(length);
    }

    @Override
    public void write(int oneByte) throws IOException {
        wrappedOutputStream.write(oneByte);
        incrementProgress(ONE_BYTE);
    }

    private void incrementProgress(long count) {
        // Zero-length writes and a null listener give no callback; the listener has to add the
        // counts itself to get a total.
        if (count != 0 && listener != null) {
            listener.onUpdate(count);
        }
    }

    @Override
    public void close() throws IOException {
        wrappedOutputStream.close();
    }

}
