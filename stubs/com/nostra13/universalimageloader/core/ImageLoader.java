// Stand-in for Universal Image Loader's ImageLoader, written for this project.
package com.nostra13.universalimageloader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.FailReason.FailType;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads images into ImageViews on worker threads through a memory cache and reports to a listener.
 * Its public methods are called on the main thread. Subclasses keep singletons of their own.
 */
public class ImageLoader {

	private static final String TAG = "ImageLoader";
	private static volatile ImageLoader instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<ImageView, LoadTask> tasks = Collections.synchronizedMap(new HashMap<ImageView, LoadTask>());
	private final Object pauseLock = new Object();
	private boolean paused;
	private volatile ImageLoaderConfiguration configuration;
	private Executor ownExecutor;
	private volatile boolean handleSlowNetwork;

	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null)
					instance = new ImageLoader();
			}
		}
		return instance;
	}

	protected ImageLoader() {
	}

	/** Keeps the first configuration given; later ones are ignored. */
	public synchronized void init(ImageLoaderConfiguration configuration) {
		if (this.configuration == null)
			this.configuration = configuration;
	}

	/** Only recorded: the downloader reads every network alike. */
	public void handleSlowNetwork(boolean handleSlowNetwork) {
		this.handleSlowNetwork = handleSlowNetwork;
	}

	/**
	 * Cancels the view's earlier task, shows the stub image, then loads the image on a worker after
	 * the options' delay and displays it unless the view is given another task meanwhile.
	 */
	public void displayImage(String uri, ImageView imageView, DisplayImageOptions options, ImageLoadingListener listener) {
		ImageLoaderConfiguration config = configuration;
		if (config == null)
			throw new IllegalStateException("ImageLoader must be initialised with init() before use");
		if (options == null)
			options = config.defaultDisplayImageOptions;
		cancelDisplayTask(imageView);
		if (options.stubImage != 0)
			imageView.setImageResource(options.stubImage);
		else if (options.resetViewBeforeLoading)
			imageView.setImageDrawable(null);

		DisplayMetrics screen = config.context.getResources().getDisplayMetrics();
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		int width = firstPositive(imageView.getWidth(), params != null ? params.width : 0,
				config.maxImageWidthForMemoryCache, screen.widthPixels);
		int height = firstPositive(imageView.getHeight(), params != null ? params.height : 0,
				config.maxImageHeightForMemoryCache, screen.heightPixels);
		// Even a bitmap already in the memory cache goes through a worker and a main-thread post
		// here, whereas Universal Image Loader displays a cached bitmap at once inside
		// displayImage.
		LoadTask task = new LoadTask(config, uri, width, height, imageView, options, listener);
		tasks.put(imageView, task);
		// A null listener throws NullPointerException here, whereas Universal Image Loader puts an
		// empty listener in its place.
		listener.onLoadingStarted(uri, imageView);
		int delay = options.delayBeforeLoading;
		if (delay > 0)
			mainHandler.postDelayed(task::submit, delay);
		else
			task.submit();
	}

	/** The view's pending task, if any, is dropped and its listener told. */
	public void cancelDisplayTask(ImageView imageView) {
		LoadTask task = tasks.remove(imageView);
		if (task != null)
			task.cancel();
	}

	/** Cancels every pending task; later calls to displayImage load again. */
	public void stop() {
		List<LoadTask> pending;
		synchronized (tasks) {
			pending = new ArrayList<LoadTask>(tasks.values());
			tasks.clear();
		}
		for (LoadTask task : pending)
			task.cancel();
	}

	/** Tasks wait before loading until resume() is called. */
	public void pause() {
		synchronized (pauseLock) {
			paused = true;
		}
	}

	public void resume() {
		synchronized (pauseLock) {
			paused = false;
			pauseLock.notifyAll();
		}
	}

	public void clearMemoryCache() {
		// Before init this throws NullPointerException here, where Universal Image Loader throws
		// IllegalStateException.
		configuration.memoryCache.clear();
	}

	private static int firstPositive(int... sizes) {
		for (int size : sizes) {
			if (size > 0)
				return size;
		}
		return 1;
	}

	private synchronized Executor ownExecutor(ImageLoaderConfiguration config) {
		if (ownExecutor == null) {
			BlockingQueue<Runnable> queue = config.tasksProcessingOrder == QueueProcessingType.LIFO
					? new LinkedBlockingDeque<Runnable>() {
						@Override
						public boolean offer(Runnable task) {
							return offerFirst(task);
						}
					}
					: new LinkedBlockingQueue<Runnable>();
			ownExecutor = new ThreadPoolExecutor(config.threadPoolSize, config.threadPoolSize, 0L, TimeUnit.MILLISECONDS,
					queue, runnable -> {
						Thread thread = new Thread(runnable, TAG);
						thread.setPriority(config.threadPriority);
						return thread;
					});
		}
		return ownExecutor;
	}

	/** Reduces the image to the target size as the scale type says; null if it can't be decoded. */
	private static Bitmap decode(byte[] data, int width, int height, DisplayImageOptions options) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
			return null;
		int sample = Math.max(1, Math.min(bounds.outWidth / width, bounds.outHeight / height));
		BitmapFactory.Options decoding = new BitmapFactory.Options();
		decoding.inPreferredConfig = options.bitmapConfig;
		decoding.inSampleSize = options.imageScaleType == ImageScaleType.IN_SAMPLE_INT ? sample : Integer.highestOneBit(sample);
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decoding);
		if (bitmap == null || options.imageScaleType != ImageScaleType.EXACTLY_STRETCHED)
			return bitmap;
		float scale = Math.min(width / (float) bitmap.getWidth(), height / (float) bitmap.getHeight());
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap)
			bitmap.recycle();
		return scaled;
	}

	private final class LoadTask implements Runnable {
		final ImageLoaderConfiguration config;
		final String uri;
		final String key;
		final int width;
		final int height;
		final ImageView view;
		final DisplayImageOptions options;
		final ImageLoadingListener listener;
		volatile boolean cancelled;

		LoadTask(ImageLoaderConfiguration config, String uri, int width, int height, ImageView view,
				DisplayImageOptions options, ImageLoadingListener listener) {
			this.config = config;
			this.uri = uri;
			this.key = uri + "_" + width + "x" + height;
			this.width = width;
			this.height = height;
			this.view = view;
			this.options = options;
			this.listener = listener;
		}

		void submit() {
			if (cancelled)
				return;
			Executor executor = config.memoryCache.get(key) != null ? config.taskExecutorForCachedImages : config.taskExecutor;
			(executor != null ? executor : ownExecutor(config)).execute(this);
		}

		/** Called on the main thread. */
		void cancel() {
			cancelled = true;
			synchronized (pauseLock) {
				pauseLock.notifyAll();
			}
			listener.onLoadingCancelled(uri, view);
		}

		@Override
		public void run() {
			synchronized (pauseLock) {
				while (paused && !cancelled) {
					try {
						pauseLock.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			if (cancelled)
				return;
			Bitmap bitmap = null;
			FailReason failure = null;
			try {
				listener.onLoadingStartedInThread(uri, view);
				bitmap = config.memoryCache.get(key);
				if (bitmap == null) {
					bitmap = decode(download(), width, height, options);
					if (bitmap == null)
						failure = new FailReason(FailType.DECODING_ERROR, null);
					else if (options.cacheInMemory)
						cache(bitmap);
				}
			} catch (IOException e) {
				failure = new FailReason(FailType.IO_ERROR, e);
			} catch (OutOfMemoryError e) {
				failure = new FailReason(FailType.OUT_OF_MEMORY, e);
			} catch (RuntimeException e) {
				failure = new FailReason(FailType.UNKNOWN, e);
			}
			Bitmap loaded = bitmap;
			FailReason reason = failure;
			mainHandler.post(() -> deliver(loaded, reason));
		}

		private byte[] download() throws IOException {
			try (InputStream in = config.imageDownloader.getStream(uri)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[16 * 1024];
				for (int n; (n = in.read(buffer)) != -1;)
					out.write(buffer, 0, n);
				return out.toByteArray();
			}
		}

		private void cache(Bitmap bitmap) {
			if (config.denyCacheImageMultipleSizesInMemory) {
				for (String cached : config.memoryCache.keys()) {
					if (cached.startsWith(uri + "_"))
						config.memoryCache.remove(cached);
				}
			}
			config.memoryCache.put(key, bitmap);
		}

		/** On the main thread; a cancelled task has already told its listener. */
		private void deliver(Bitmap bitmap, FailReason failure) {
			if (cancelled)
				return;
			tasks.remove(view);
			if (config.loggingEnabled)
				Log.d(TAG, (failure == null ? "Loaded " : "Failed (" + failure.getType() + ") ") + key,
						failure == null ? null : failure.getCause());
			if (failure != null) {
				listener.onLoadingFailed(uri, view, options, failure);
				return;
			}
			options.displayer.display(bitmap, view);
			listener.onLoadingComplete(uri, view, options, bitmap);
		}
	}
}
