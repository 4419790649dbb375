/*
 * Shows and hides an optional spinner around each image load, reports a lost session when a
 * failure's nested cause carries the message "401", and otherwise shows a fallback image and
 * retries decoding or IO failures after a delay. init supplies the loader used for retries, the
 * spinner and the session listener, and has to run before any retry; a null spinner or listener
 * just skips those steps. Each retry passes this same listener back, so a load that keeps failing
 * this way keeps being retried.
 */
package com.elrovel.utils;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elrovel.config.Config;
import com.elrovel.dev.R;

@SuppressWarnings("deprecation")
public class ErrorImageLoadingListener extends SimpleImageLoadingListener {

	//NOTE: Delay before retrying a load that failed with a decoding or IO error
	private final int DELAY_BETWEEN_ERRORS = 10000;					
	ImageLoader imageLoader;
	private ProgressBar spinner;
	private InvalidSessionListener listener;
	
	public void init(ImageLoader imageLoader, ProgressBar spinner, InvalidSessionListener listener) {
		this.imageLoader = imageLoader;
		this.spinner = spinner;
		this.listener = listener;
	}
	
	@Override
	public void onLoadingStartedInThread(String imageUri, View view) {
		if(spinner != null){
			spinner.setVisibility(View.VISIBLE);
			((ImageView) view).setImageDrawable(null);
		}
	}
	
	@Override
	public void onLoadingStarted(String imageUri, View view) {
				
	}
	
	@Override
	public void onLoadingCancelled(String imageUri, View view) {
		if(spinner != null)
			spinner.setVisibility(View.GONE);
	}
	
	@Override
	public void onLoadingFailed(String imageUri, View view, DisplayImageOptions options, FailReason failReason) {

		// Only the cause's own cause is inspected; a "401" message goes to the session listener
		// and skips the fallback image and the retry.
		if(failReason != null && failReason.getCause() != null && failReason.getCause().getCause() != null && failReason.getCause().getCause().getMessage() != null && failReason.getCause().getCause().getMessage().equals("401")) {
			if(Config.NEED_LOG)		Log.d(getClass().getName(), "onLoadingFailed 401");
			if(listener != null)	listener.onSessionInvalid();
		}else{
			if(Config.NEED_LOG){
				Log.d(getClass().getName(), "onLoadingFailed, failReason.getType():" + failReason.getType());
				if(failReason != null && failReason.getCause() != null && failReason.getCause().getCause() != null && failReason.getCause().getCause().getMessage() != null)
				Log.d(getClass().getName(), "onLoadingFailed, failReason.getType():" + failReason.getType() + ",msg:" + failReason.getCause().getCause().getMessage());
			}

			// This clears the memory cache of the base ImageLoader singleton, not of the loader
			// given to init.
			if(failReason.getType() == FailReason.FailType.OUT_OF_MEMORY){
				ImageLoader.getInstance().clearMemoryCache();
				System.gc();
			}

			if(spinner != null)
				spinner.setVisibility(View.GONE);
			// The fallback image is set only when the options define no stub image.
			if(options.getStubImage() == 0){
				((ImageView) view).setImageResource(R.drawable.no_image);
				view.setVisibility(View.VISIBLE);
			}

			if(failReason.getType() == FailReason.FailType.DECODING_ERROR || failReason.getType() == FailReason.FailType.IO_ERROR) {
				if(Config.NEED_LOG)		Log.d(getClass().getName(), "onLoadingFailed failReason.getType():" + failReason.getType());
				// The delay is written into the shared options object, so it stays at 10000 ms
				// until onLoadingComplete sets it back to 0.
				options.setDelayBeforeLoading(DELAY_BETWEEN_ERRORS);
				imageLoader.displayImage(imageUri, (ImageView)view, options, this);
			}

		}
				
	}
	
	@Override
	public void onLoadingComplete(String imageUri, View view, DisplayImageOptions options, Bitmap loadedImage) {

		options.setDelayBeforeLoading(0);
		if(spinner != null)
			spinner.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);				
	}
	
	public interface InvalidSessionListener {
		abstract void onSessionInvalid();
	}
	
}
