// Stand-in for ch.boye.httpclientandroidlib.entity.mime.MultipartEntity, written for this project from its callers.
package ch.boye.httpclientandroidlib.entity.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A multipart/form-data body. No caller adds parts, so the body written is the closing delimiter
 * alone (a writer such as OkHttp's MultipartBody refuses a body without parts).
 */
public class MultipartEntity {
    private final String boundary;
    private final Charset charset;

    /** A null boundary gets a random one. */
    public MultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
        this.boundary = boundary != null ? boundary : UUID.randomUUID().toString();
        this.charset = charset;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(("--" + boundary + "--\r\n").getBytes(charset));
        outputStream.flush();
    }
}
