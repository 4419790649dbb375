/*
 * Shows MediaStore micro thumbnails for image and video paths in ImageViews, loading them on a
 * five-thread pool and caching them at two levels. A per-instance access-ordered map holds at most
 * ten bitmaps, and its least recently used entry overflows into a static map of soft references
 * shared by every instance. On a cache miss, download hands off to forceDownload, which starts a
 * BitmapDownloaderTask and installs a DownloadedDrawable linking the view to that task, so later
 * calls for the same view can find, keep or cancel it. The finished task caches the bitmap and, if
 * the view still points at it, cross-fades it in; ten seconds without a download call clears both
 * caches.
 */
package com.elrovel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;

import com.elrovel.config.Config;
import com.elrovel.model.FileItem;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Loads image and video thumbnails from the MediaStore and caches them.
 */
public class ThumbnailsDownloader {
	// 硬引用缓存容量
	private final static int HARD_CACHE_CAPACITY = 10;
	// 开启线程池
	private final static Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(5);
	// 自动清空缓存前的空闲时间
	private static final int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
	// 动画生效时间
	private final static int TRANSITION_DURATION = 400;

	// 第一级缓存，硬引用
	private final HashMap<String, Bitmap> hardBitmapCache = new LinkedHashMap<String, Bitmap>(
			HARD_CACHE_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = -1960612256356126186L;

		// LRU 缓存策略
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			// 超出硬引用缓存容量时，把最久未使用的图片移到软引用缓存中
			if (size() > HARD_CACHE_CAPACITY) {
				// Runs after every put; with access order on, the eldest entry is the least
				// recently read or written, so the eleventh distinct url moves the oldest bitmap
				// into the soft cache instead of dropping it, and the hard map never exceeds ten
				// entries.
				S_SOFT_BITMAP_CACHE.put(eldest.getKey(), new SoftReference<Bitmap>(eldest
						.getValue()));
				return true;
			} else
				return false;
		}
	};
	// 第二级缓存，软引用
	private final static ConcurrentHashMap<String, SoftReference<Bitmap>> S_SOFT_BITMAP_CACHE = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			HARD_CACHE_CAPACITY / 2);

	// 缓存 BitmapDownloaderTask
	private CopyOnWriteArrayList<WeakReference<BitmapDownloaderTask>> tasks = new CopyOnWriteArrayList<WeakReference<BitmapDownloaderTask>>();

	/**
	 * Created on the constructing thread, so the purge runs on that thread's looper, which must
	 * exist.
	 */
	private final Handler purgeHandler = new Handler();

	// 清空Cache
	private final Runnable purger = new Runnable() {
		public void run() {
			// Clears both levels, including the static soft map that other instances also use.
			clearCache();
		}
	};
	// 默认图片
	private final Drawable defaultDrawable;

	private final Context context;

	public ThumbnailsDownloader(Context context, Bitmap defaultThumb) {
		super();
		this.context = context;
		defaultDrawable = new BitmapDrawable(this.context.getResources(), defaultThumb);
	}

	public ThumbnailsDownloader(Context context, Drawable defaultThumb) {
		super();
		this.context = context;
		defaultDrawable = defaultThumb;
	}

	/**
	 * Cancels, with interruption, each started task not yet garbage collected; views keep the
	 * placeholder their DownloadedDrawable shows.
	 */
	public void cancelAll() {
		for (WeakReference<BitmapDownloaderTask> rt : tasks) {
			BitmapDownloaderTask t = rt.get();
			if (t != null) {
				t.cancel(true);
			}
		}

		// This is the only place the list shrinks.
		tasks.clear();
	}

	/**
	 * 加载缩略图；fromCache 为真时只使用缓存中的图片，否则把url存入tag并显示占位图
	 * 
	 * @param url
	 * @param imageView
	 * @param fromCache
	 * @param placeHolderDrawable
	 **/
	public void download(String url, ImageView imageView, boolean fromCache,
			Drawable placeHolderDrawable) {
		// Example: with fromCache true and nothing cached for url, the url is parked in the view's
		// tag and only the placeholder is shown, with no background load; with fromCache false a
		// non-null url is always loaded and the tag is cleared.
		if (url != null && (!fromCache || getBitmapFromCache(url) != null)) {
			imageView.setTag(null);
			download(url, imageView, placeHolderDrawable);
		} else {
			imageView.setTag(url);
			download(null, imageView, placeHolderDrawable);
		}
	}

	/**
	 * 从缓存加载缩略图，缓存中没有时开始后台加载
	 * 
	 * @param url
	 * @param imageView
	 * @param placeHolderDrawable
	 **/
	public void download(String url, ImageView imageView, Drawable placeHolderDrawable) {
		// Every call, even with a null url, pushes the automatic cache clear ten seconds further
		// away.
		resetPurgeTimer();
		// 当前imageView已显示该url的图片时直接返回
		if (url != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				// DownloadedDrawable.url is set only after its bitmap has faded in, so this skips
				// views already showing this url but not views still waiting for it.
				if (url.equals(((DownloadedDrawable) drawable).url)) {
					return;
				}
			}
		}

		if (url == null) {
			// A null url never equals a task's url, so any load pending on this view is cancelled
			// before the placeholder replaces its drawable.
			cancelPotentialDownload(url, imageView);
			// 设置默认图片
			if (placeHolderDrawable == null) {
				imageView.setImageDrawable(defaultDrawable);
			} else {
				imageView.setImageDrawable(placeHolderDrawable);
			}
		} else {
			Bitmap bitmap = getBitmapFromCache(url);
			if (bitmap == null) {
				forceDownload(url, imageView, placeHolderDrawable);
			} else {
				// A cache hit replaces the view's drawable directly, so a task for another url is
				// cancelled first.
				cancelPotentialDownload(url, imageView);
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * private void forceDownload(String url, ImageView imageView, Drawable placeHolderDrawable);
	 * 
	 * @param url
	 * @param imageView
	 * @param placeHolderDrawable
	 **/
	private void forceDownload(String url, ImageView imageView, Drawable placeHolderDrawable) {
		// 没有url时清空图片
		if (url == null) {
			imageView.setImageDrawable(null);
			return;
		}

		// 查询是否已有线程在加载
		if (cancelPotentialDownload(url, imageView)) {
			// A false result means the view is already loading this url, so no second task starts;
			// on true any task for another url has been cancelled.
			BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
			// Set before the task runs, so a repeated request for this url finds it queued.
			task.url = url;
			// Weak references let cancelAll reach running tasks without this list keeping them
			// reachable.
			tasks.add(new WeakReference<BitmapDownloaderTask>(task));
			// 从新设置Task
			if (placeHolderDrawable == null) {
				// The placeholder fills both layers until the result arrives, and
				// getBitmapDownloaderTask later reads this drawable to find the task.
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				imageView.setImageDrawable(downloadedDrawable);
			} else {
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task,
						placeHolderDrawable);
				imageView.setImageDrawable(downloadedDrawable);
			}
			// From Honeycomb on, execute runs tasks one at a time, so the five-thread pool is
			// named to load several thumbnails in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(THREAD_POOL_EXECUTOR, url);
			} else {
				task.execute(url);
			}
		}
	}

	/**
	 * private boolean cancelPotentialDownload(String url, ImageView view);
	 * 
	 * @param url
	 * @param view
	 * @return true: 没有加载同一url的Task（其他Task已取消）， false: 已有Task在加载该url
	 **/
	private boolean cancelPotentialDownload(String url, ImageView view) {
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(view);
		if (bitmapDownloaderTask != null) {
			final String bitmapUrl = bitmapDownloaderTask.url;
			// Example: the view's task loads a.jpg; a call for b.jpg or null cancels it and
			// returns true, a call for a.jpg returns false. With no task, or one already
			// collected, the result is true.
			if (bitmapUrl == null || !bitmapUrl.equals(url)) {
				bitmapDownloaderTask.cancel(true);
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * private BitmapDownloaderTask getBitmapDownloaderTask(ImageView view);
	 * 
	 * @param view
	 * @return
	 **/
	private BitmapDownloaderTask getBitmapDownloaderTask(ImageView view) {
		if (view != null) {
			Drawable drawable = view.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	/**
	 * private void addBitmapToCache(String url, Bitmap bitmap);
	 * 
	 * @param url
	 * @param bitmap
	 **/
	private void addBitmapToCache(String url, Bitmap bitmap) {
		if (bitmap != null) {
			// 加载到第一级缓存中
			synchronized (hardBitmapCache) {
				// A put past ten entries moves the least recently used bitmap into the soft cache
				// through removeEldestEntry.
				hardBitmapCache.put(url, bitmap);
			}
		}
	}

	/**
	 * private Bitmap getBitmapFromCache(String url);
	 * 
	 * @param url
	 * @return
	 **/
	private Bitmap getBitmapFromCache(String url) {
		// 先查询第一级缓存
		synchronized (hardBitmapCache) {
			final Bitmap bitmap = hardBitmapCache.get(url);
			if (bitmap != null) {
				// 如果第一级缓存有值，把它移到最近使用的位置，这样最后才被lru删除
				hardBitmapCache.remove(url);
				hardBitmapCache.put(url, bitmap);
				return bitmap;
			}
		}
		// 查询第二级缓存
		SoftReference<Bitmap> bitmapReference = S_SOFT_BITMAP_CACHE.get(url);
		if (bitmapReference != null) {
			Bitmap bitmap = bitmapReference.get();
			if (bitmap != null) {
				// A soft-cache hit is returned without moving the bitmap back into the hard cache.
				return bitmap;
			} else {
				// 被垃圾回收了
				S_SOFT_BITMAP_CACHE.remove(url);
			}
		}

		return null;
	}

	/**
	 * class BitmapDownloaderTask
	 * 
	 * 
	 */
	public class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * Set by forceDownload before execution and again from the argument;
		 * cancelPotentialDownload compares it and onPostExecute uses it as the cache key.
		 */
		private String url;
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		/**
		 * Actual downloaderTask runs in a worker thread
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			Bitmap bitmap = null;
			try {
				// Only Image and Video yield a bitmap; other types fall through the switch, and a
				// null type throws there, which the outer catch turns into a null result.
				FileItem.FileType type = Utils.getFileType(url);
				switch (type) {
				case Image:
					try {
						long imageId = Utils.getImagePathID(context, url);
						if (imageId != 0) {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(
									context.getContentResolver(), imageId,
									MediaStore.Images.Thumbnails.MICRO_KIND,
									null);
						} else {
							if (Config.NEED_LOG)
								Log.d(this.getClass().getName(), "imageId == 0,imagePath:" + url);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case Video:
					long videoId = Utils.getVideoPathID(context, url);
					if (videoId != 0) {
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(
								context.getContentResolver(), videoId,
								MediaStore.Video.Thumbnails.MICRO_KIND, null);
					} else {
						if (Config.NEED_LOG)
							Log.d(getClass().getName(), "videoId == 0,videoPath:" + url);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		/**
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 **/
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null bitmap is not cached, so the next request queries the MediaStore again; a
			// cancelled task changes nothing.
			if (isCancelled() || bitmap == null) {
				return;
			}
			// 第一级缓存中
			addBitmapToCache(url, bitmap);

			// 设置Bitmap与Drawable
			if (imageViewReference != null) {
				// Possibly null after collection; getBitmapDownloaderTask then returns null, so
				// the identity check fails and only the cache keeps the bitmap.
				ImageView imageView = imageViewReference.get();

				// The view is updated only while its drawable still points to this task; a
				// recycled view now loading another url is left alone.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				// 判断去除的Task 是否与线程一致
				if (this == bitmapDownloaderTask) {

					// 设置DownloadedDrawable 并设置图片动画
					DownloadedDrawable downloadedDrawable = (DownloadedDrawable) imageView
							.getDrawable();
					// Recording the url lets a later download of the same url return early.
					downloadedDrawable.url = url;
					downloadedDrawable.setSecondBitmap(bitmap);
					downloadedDrawable.startTransition(TRANSITION_DURATION);
				}
			}
		}
	}

	/**
	 * class DownloadedDrawable
	 * 
	 * 占位图与加载后图片之间的渐变效果
	 */
	public class DownloadedDrawable extends TransitionDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
		private String url;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			// Both layers start as the placeholder; setSecondBitmap replaces the second when the
			// bitmap arrives.
			super(new Drawable[] { defaultDrawable, defaultDrawable });

			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
			setCrossFadeEnabled(true);
		}

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask, Drawable d) {
			super(new Drawable[] { d, d });

			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(
					bitmapDownloaderTask);
			setCrossFadeEnabled(true);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}

		private void setSecondBitmap(Bitmap b) {
			final BitmapDrawable bd = new BitmapDrawable(context.getResources(), b);
			// Gives layer 1 the id 0 so setDrawableByLayerId swaps that layer, while layer 0 keeps
			// the placeholder the transition fades from.
			this.setId(1, 0);
			this.setDrawableByLayerId(0, bd);
			bd.setGravity(Gravity.FILL);
			this.fitCenter(bd);
		}

		/**
		 * Example: bounds 100x50 and an intrinsic size of 96x96 give scale min(1.04, 0.52) = 0.52,
		 * a 50x50 image and bounds (25, 0, 75, 50), centered with the aspect ratio kept.
		 */
		private void fitCenter(BitmapDrawable bd) {
			Rect dst = this.getBounds();

			int vwidth = dst.right - dst.left;
			int vheight = dst.bottom - dst.top;
			int dwidth = bd.getIntrinsicWidth();
			int dheight = bd.getIntrinsicHeight();

			// Scale so the whole bitmap fits inside the bounds
			double scale = Math.min((double) vwidth / dwidth, (double) vheight / dheight);

			// Get our final width and height
			int newWidth = (int) (dwidth * scale);
			int newHeight = (int) (dheight * scale);

			// Set all our bounds, centered
			bd.setBounds((vwidth - newWidth) / 2, (vheight - newHeight) / 2,
					(vwidth + newWidth) / 2, (vheight + newHeight) / 2);

		}
	}

	/**
	 * Clears the image cache used internally to improve performance. Note that
	 * for memory efficiency reasons, the cache will automatically be cleared
	 * after a certain inactivity delay.
	 */
	public void clearCache() {
		hardBitmapCache.clear();
		S_SOFT_BITMAP_CACHE.clear();
	}

	/**
	 * Allow a new delay before the automatic cache clear is done.
	 */
	private void resetPurgeTimer() {
		// Removing first keeps one pending purge, so it fires ten seconds after the latest call.
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

}
