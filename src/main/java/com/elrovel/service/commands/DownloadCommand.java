/*
 * Downloads one resource by id into a local file named in the intent, streaming the response to
 * disk chunk by chunk until the stream ends or the command is cancelled. getUrl builds the request
 * URL and also captures the target path and size from the intent, so it must run before
 * readAndConvertDataFromServer on the same instance, which opens the file at that path. Progress
 * goes out through a listener field that writes the byte count into one shared Bundle and posts it
 * as a progress result.
 */
package com.elrovel.service.commands;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.service.Command;
import com.elrovel.service.http.OkHttpDownloadProgressListener;
import com.elrovel.settings.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import okhttp3.ResponseBody;

public class DownloadCommand extends Command {

	public final static String ACTION = "action.DOWNLOAD";

	public final static String EXTRA_RESOURCE_ID = "extra.RESOURCE_ID";
	public final static String EXTRA_FILE_SIZE = "extra.FILE_SIZE";
	public final static String EXTRA_FILE_PATH = "extra.FILE_PATH";
	
	public final static String EXTRA_PROGRESS_VALUE = "progress_value";
	
	/**
	 * Set only in getUrl, and only for an authorized user; stays null otherwise.
	 */
	private String filePath;
	private long fileSize;
	
	/**
	 * Reused for every progress update, so each post carries the same Bundle object with its value
	 * overwritten.
	 */
	Bundle progressBundle = new Bundle();

	public DownloadCommand(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected URL getUrl() throws MalformedURLException {
		String id = (String) getIntent().getExtras().get(EXTRA_RESOURCE_ID);
		URL result = null;
		if (Settings.isUserAuthorized(context)) {
			// String.replace swaps every "{id}" in the template, so an id of "42" fills each
			// placeholder with "42".
			String urlStr = ServerUrls.getDownloadUrl(context).replace("{id}",
					id);
			filePath = (String) getIntent().getExtras().get(
					DownloadCommand.EXTRA_FILE_PATH);
			
			// Falls back to 0 when the intent has no size extra.
			fileSize = getIntent().getLongExtra(DownloadCommand.EXTRA_FILE_SIZE, 0);
			
			result = new URL(urlStr);
		}
		// Null when the user is not authorized; the path and size are then left unset.
		return result;
	}

	@Override
	protected Bundle readAndConvertDataFromServer(ResponseBody responseBody)
			throws JsonParseException, JsonMappingException, IOException,
			SQLException {

		if (Config.NEED_LOG) {
			Log.d(getClass().getName(), "readAndConvertDataFromServer start");
		}

		BufferedInputStream in = new BufferedInputStream(responseBody.byteStream());
		byte[] buffer = new byte[BUFFER_SIZE];
		int read = 0;
		File file = new File(filePath);
		// FileOutputStream creates the file or truncates an existing one, so a rerun overwrites
		// earlier content.
		BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
		Bundle result = null;
		try {
			// Cancellation is checked before each read, so a cancel stops after the current chunk
			// and leaves the bytes written so far in the file.
			while ((!this.isCancelled()) && (read != -1)) {
				// read returns -1 at end of stream, otherwise the count of bytes placed in the
				// buffer, at most BUFFER_SIZE.
				read = in.read(buffer);
				if (read != -1) {
					out.write(buffer, 0, read);
				}
			}
			// A failed write of the last buffered bytes, e.g. on a full disk, fails the download.
			out.flush();

		} finally {
			// Flush and close failures here are only printed, so they cannot replace an exception
			// thrown from the copy loop or the flush above.
			try {
				out.flush();
				out.close();
			} catch (Throwable e) {
				// close is quite function
				e.printStackTrace();
			}
			try {
				in.close();
			} catch (Throwable e) {
				// close is quite function
				e.printStackTrace();
			}
		}

		if (Config.NEED_LOG) {
			Log.d(getClass().getName(), "readAndConvertDataFromServer end");
		}

		// result is never assigned, so this command returns no Bundle; its output is the file
		// itself.
		return result;
	}
	
	@Override
	protected OkHttpDownloadProgressListener getProgressListener() {
		return progressListener;
	}

	private OkHttpDownloadProgressListener progressListener = new OkHttpDownloadProgressListener() {
		
		@Override
		public void update(long bytesRead, long contentLength, boolean done) {
			// Only bytesRead is forwarded; contentLength and done are not used.
			progressBundle.putInt(EXTRA_PROGRESS_VALUE, (int)bytesRead);
			postResult(RESULT_PROGRESS, progressBundle);
		}
	};
}
