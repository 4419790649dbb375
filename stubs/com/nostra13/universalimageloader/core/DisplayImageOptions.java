// Stand-in for Universal Image Loader's DisplayImageOptions, written for this project.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

/** How one image is shown. The delay stays settable, as the project's retry listener changes it. */
public class DisplayImageOptions {

	final int stubImage;
	final boolean cacheInMemory;
	final boolean resetViewBeforeLoading;
	final ImageScaleType imageScaleType;
	final Bitmap.Config bitmapConfig;
	final BitmapDisplayer displayer;
	volatile int delayBeforeLoading;

	private DisplayImageOptions(Builder builder) {
		stubImage = builder.stubImage;
		cacheInMemory = builder.cacheInMemory;
		resetViewBeforeLoading = builder.resetViewBeforeLoading;
		imageScaleType = builder.imageScaleType;
		bitmapConfig = builder.bitmapConfig;
		displayer = builder.displayer;
		delayBeforeLoading = builder.delayBeforeLoading;
	}

	/** The drawable resource shown while loading, or 0 for none. */
	public int getStubImage() {
		return stubImage;
	}

	/** Applies to the loads started after this call. */
	public void setDelayBeforeLoading(int delayBeforeLoading) {
		this.delayBeforeLoading = delayBeforeLoading;
	}

	public static class Builder {
		private int stubImage;
		private boolean cacheInMemory;
		private boolean resetViewBeforeLoading;
		private ImageScaleType imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2;
		private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		private BitmapDisplayer displayer = new SimpleBitmapDisplayer();
		private int delayBeforeLoading;

		public Builder showStubImage(int stubImageRes) {
			stubImage = stubImageRes;
			return this;
		}

		public Builder cacheInMemory() {
			cacheInMemory = true;
			return this;
		}

		/** Without a stub image, the view is emptied when a load starts. */
		public Builder resetViewBeforeLoading() {
			resetViewBeforeLoading = true;
			return this;
		}

		public Builder imageScaleType(ImageScaleType imageScaleType) {
			this.imageScaleType = imageScaleType;
			return this;
		}

		public Builder bitmapConfig(Bitmap.Config bitmapConfig) {
			this.bitmapConfig = bitmapConfig;
			return this;
		}

		public Builder delayBeforeLoading(int delayInMillis) {
			delayBeforeLoading = delayInMillis;
			return this;
		}

		public Builder displayer(BitmapDisplayer displayer) {
			this.displayer = displayer;
			return this;
		}

		public DisplayImageOptions build() {
			return new DisplayImageOptions(this);
		}
	}
}
