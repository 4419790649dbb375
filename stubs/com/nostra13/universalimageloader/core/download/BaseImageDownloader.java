// Stand-in for Universal Image Loader's BaseImageDownloader, written for this project.
package com.nostra13.universalimageloader.core.download;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads http(s) URLs, drawable://&lt;resource id&gt;, file:// URIs and plain file paths. A refused
 * HTTP request throws an IOException whose cause carries the status code as its message.
 */
public class BaseImageDownloader implements ImageDownloader {

	private static final String DRAWABLE = "drawable://";
	private static final String FILE = "file://";
	private static final int TIMEOUT_MILLIS = 20000;

	private final Context context;

	public BaseImageDownloader(Context context) {
		this.context = context;
	}

	@Override
	public InputStream getStream(String imageUri) throws IOException {
		if (imageUri.startsWith("http://") || imageUri.startsWith("https://")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(imageUri).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			int status = connection.getResponseCode();
			if (status >= 300) {
				connection.disconnect();
				throw new IOException("HTTP " + status + " for " + imageUri, new IOException(String.valueOf(status)));
			}
			return connection.getInputStream();
		}
		if (imageUri.startsWith(DRAWABLE))
			return context.getResources().openRawResource(Integer.parseInt(imageUri.substring(DRAWABLE.length())));
		return new FileInputStream(imageUri.startsWith(FILE) ? imageUri.substring(FILE.length()) : imageUri);
	}
}
