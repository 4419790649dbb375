// Stand-in for Universal Image Loader's ImageLoaderConfiguration, written for this project.
package com.nostra13.universalimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.concurrent.Executor;

/** The settings of one ImageLoader, fixed at init. */
public class ImageLoaderConfiguration {

	final Context context;
	final int threadPoolSize;
	final int threadPriority;
	final MemoryCacheAware<String, Bitmap> memoryCache;
	final int maxImageWidthForMemoryCache;
	final int maxImageHeightForMemoryCache;
	final boolean denyCacheImageMultipleSizesInMemory;
	final ImageDownloader imageDownloader;
	final QueueProcessingType tasksProcessingOrder;
	final boolean loggingEnabled;
	final DisplayImageOptions defaultDisplayImageOptions;
	final Executor taskExecutor;
	final Executor taskExecutorForCachedImages;

	private ImageLoaderConfiguration(Builder builder) {
		context = builder.context;
		threadPoolSize = builder.threadPoolSize;
		threadPriority = builder.threadPriority;
		memoryCache = builder.memoryCache;
		maxImageWidthForMemoryCache = builder.maxImageWidthForMemoryCache;
		maxImageHeightForMemoryCache = builder.maxImageHeightForMemoryCache;
		denyCacheImageMultipleSizesInMemory = builder.denyCacheImageMultipleSizesInMemory;
		imageDownloader = builder.imageDownloader;
		tasksProcessingOrder = builder.tasksProcessingOrder;
		loggingEnabled = builder.loggingEnabled;
		defaultDisplayImageOptions = builder.defaultDisplayImageOptions;
		taskExecutor = builder.taskExecutor;
		taskExecutorForCachedImages = builder.taskExecutorForCachedImages;
	}

	public static class Builder {
		private final Context context;
		private int threadPoolSize = 3;
		private int threadPriority = Thread.NORM_PRIORITY - 1;
		private MemoryCacheAware<String, Bitmap> memoryCache;
		private int maxImageWidthForMemoryCache;
		private int maxImageHeightForMemoryCache;
		private boolean denyCacheImageMultipleSizesInMemory;
		private ImageDownloader imageDownloader;
		private QueueProcessingType tasksProcessingOrder = QueueProcessingType.FIFO;
		private boolean loggingEnabled;
		private DisplayImageOptions defaultDisplayImageOptions;
		private Executor taskExecutor;
		private Executor taskExecutorForCachedImages;

		public Builder(Context context) {
			this.context = context;
		}

		/** Used when no task executor is given. */
		public Builder threadPoolSize(int threadPoolSize) {
			this.threadPoolSize = threadPoolSize;
			return this;
		}

		public Builder threadPriority(int threadPriority) {
			// No clamping is done here, so a value outside Thread.MIN_PRIORITY to
			// Thread.MAX_PRIORITY makes thread creation throw, whereas Universal Image Loader
			// clamps it into that range.
			this.threadPriority = threadPriority;
			return this;
		}

		public Builder memoryCache(MemoryCacheAware<String, Bitmap> memoryCache) {
			this.memoryCache = memoryCache;
			return this;
		}

		/** The size images are decoded to when their view has none yet. */
		public Builder memoryCacheExtraOptions(int maxImageWidthForMemoryCache, int maxImageHeightForMemoryCache) {
			this.maxImageWidthForMemoryCache = maxImageWidthForMemoryCache;
			this.maxImageHeightForMemoryCache = maxImageHeightForMemoryCache;
			return this;
		}

		/** Keeps one size of each URI in the memory cache. */
		public Builder denyCacheImageMultipleSizesInMemory() {
			denyCacheImageMultipleSizesInMemory = true;
			return this;
		}

		public Builder imageDownloader(ImageDownloader imageDownloader) {
			this.imageDownloader = imageDownloader;
			return this;
		}

		public Builder tasksProcessingOrder(QueueProcessingType tasksProcessingOrder) {
			this.tasksProcessingOrder = tasksProcessingOrder;
			return this;
		}

		public Builder enableLogging() {
			loggingEnabled = true;
			return this;
		}

		/** Used by displayImage when it is given no options. */
		public Builder defaultDisplayImageOptions(DisplayImageOptions defaultDisplayImageOptions) {
			this.defaultDisplayImageOptions = defaultDisplayImageOptions;
			return this;
		}

		public Builder taskExecutor(Executor taskExecutor) {
			this.taskExecutor = taskExecutor;
			return this;
		}

		public Builder taskExecutorForCachedImages(Executor taskExecutorForCachedImages) {
			this.taskExecutorForCachedImages = taskExecutorForCachedImages;
			return this;
		}

		public ImageLoaderConfiguration build() {
			// Fields left unset stay null here, so a missing memory cache, downloader or default
			// options fails later with NullPointerException, whereas Universal Image Loader fills
			// them with defaults when it builds.
			return new ImageLoaderConfiguration(this);
		}
	}
}
