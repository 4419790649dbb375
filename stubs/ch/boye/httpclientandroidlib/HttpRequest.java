// Stand-in for ch.boye.httpclientandroidlib.HttpRequest, written for this project from its callers.
package ch.boye.httpclientandroidlib;

/** An HTTP request that takes headers. */
public interface HttpRequest {
    void addHeader(String name, String value);
}
