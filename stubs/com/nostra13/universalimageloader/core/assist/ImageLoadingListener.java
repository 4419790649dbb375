// Stand-in for Universal Image Loader's ImageLoadingListener, written for this project.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** All callbacks run on the main thread, except onLoadingStartedInThread, which runs on the worker. */
public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View view);

	void onLoadingStartedInThread(String imageUri, View view);

	void onLoadingFailed(String imageUri, View view, DisplayImageOptions options, FailReason failReason);

	void onLoadingComplete(String imageUri, View view, DisplayImageOptions options, Bitmap loadedImage);

	void onLoadingCancelled(String imageUri, View view);
}
