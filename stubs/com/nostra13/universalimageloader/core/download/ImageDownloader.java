// Stand-in for Universal Image Loader's ImageDownloader, written for this project.
package com.nostra13.universalimageloader.core.download;

import java.io.IOException;
import java.io.InputStream;

/** Opens the bytes of an image URI; the caller closes the stream. Called on worker threads. */
public interface ImageDownloader {

	InputStream getStream(String imageUri) throws IOException;
}
