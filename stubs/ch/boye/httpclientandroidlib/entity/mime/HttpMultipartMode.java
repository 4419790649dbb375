// Stand-in for ch.boye.httpclientandroidlib.entity.mime.HttpMultipartMode, written for this project from its callers.
package ch.boye.httpclientandroidlib.entity.mime;

/** The form of the part headers. */
public enum HttpMultipartMode {
    BROWSER_COMPATIBLE
}
