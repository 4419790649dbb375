// Stand-in for Universal Image Loader's SimpleImageLoadingListener, written for this project.
package com.nostra13.universalimageloader.core.assist;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/** A listener that does nothing; subclasses override what they need. */
public class SimpleImageLoadingListener implements ImageLoadingListener {

	@Override
	public void onLoadingStarted(String imageUri, View view) {
	}

	@Override
	public void onLoadingStartedInThread(String imageUri, View view) {
	}

	@Override
	public void onLoadingFailed(String imageUri, View view, DisplayImageOptions options, FailReason failReason) {
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, DisplayImageOptions options, Bitmap loadedImage) {
	}

	@Override
	public void onLoadingCancelled(String imageUri, View view) {
	}
}
