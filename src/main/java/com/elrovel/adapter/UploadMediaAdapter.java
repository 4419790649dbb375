/*
 * Fills a grid with image and video paths from the MediaStore and lets the user toggle selection
 * on each cell. load starts a LoadMediaTask, which clears the list and shows a cancellable
 * progress dialog. The task then queries the external and internal image and video tables on a
 * background thread and appends each row on the UI thread. The first time a cell is drawn, the
 * FileItem table is looked up by a hash of the upload path plus the media path, which marks items
 * that were already uploaded. refresh clears that cached result, and overlay drawables show the
 * uploaded, selected or combined state.
 */
package com.elrovel.adapter;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.FileItem;
import com.elrovel.model.MediaItem;
import com.elrovel.utils.ThumbnailsDownloader;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UploadMediaAdapter extends BaseAdapter {

	public interface OnMediaItemSelected {

		void onMediaItemChangeSelectedState(MediaItem mediaItem);

		void onMediaLoadFinished();

	}

	private Context context;
	private OnMediaItemSelected listener;
	/**
	 * Only changed on the UI thread, by clear, addMediaItem and onProgressUpdate. doInBackground
	 * never touches it.
	 */
	private List<MediaItem> mediaItems = new ArrayList<MediaItem>(); // NOT to be assigned a null

	private LayoutInflater inflater;

	private ThumbnailsDownloader imageDownloader;
	/**
	 * Shared with the caller. It is read on every getView and passed to the thumbnail downloader,
	 * so the owner can switch image loading on or off without rebuilding the adapter.
	 */
	private AtomicBoolean skipLoadImage;

	/**
	 * Left null when the DAO lookup throws SQLException, which is only logged.
	 */
	private Dao<FileItem, Integer> fileItemDao;

	/**
	 * The three overlays are loaded once here and reused by updateItem for every cell, so nothing
	 * is decoded per bind.
	 */
	private Drawable drawableUploaded;

	private Drawable drawableUploadedAndSelected;

	private Drawable drawableSelected;

	private LoadMediaTask loadMediaTask;

	public UploadMediaAdapter(Context context, AtomicBoolean skipLoadImage, OnMediaItemSelected listener) {
		this.listener = listener;
		this.context = context;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ElrovelApplication app = ElrovelApplication.getApplication();

		imageDownloader = app.getThumbDownloader();

		this.skipLoadImage = skipLoadImage;

		try {
			fileItemDao = app.getDatabaseHelper().getFileItemDao();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		drawableUploaded = context.getResources().getDrawable(R.drawable.asset_overlay_uploaded);
		drawableUploadedAndSelected = context.getResources().getDrawable(R.drawable.selected_backuped);
		drawableSelected = context.getResources().getDrawable(R.drawable.asset_overlay_selected);
	}

	/**
	 * Cancels any running task first so that two loads never append into the same list. A new task
	 * is made each time because an AsyncTask instance can execute only once.
	 */
	public void load() {
		cancelLoad();

		loadMediaTask = new LoadMediaTask();
		loadMediaTask.execute();
	}

	@Override
	public int getCount() {
		if (mediaItems == null) {
			return 0;
		}
		return mediaItems.size();
	}

	/**
	 * Resetting refreshed forces the next getView of each item to repeat its upload-state query.
	 */
	public void refresh() {
		if (mediaItems == null) {
			return;
		}
		for (MediaItem mediaItem : mediaItems) {
			mediaItem.refreshed = false;
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return mediaItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public class ViewHolder {
		public RelativeLayout layout;
		public ImageView image;
		public ImageView overlay;
		public MediaItem mediaItem;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final MediaItem mediaItem = mediaItems.get(position);

		ViewHolder holder = null;

		if (view == null) {
			view = inflater.inflate(R.layout.upload_media_grid_item, parent, false);

			holder = new ViewHolder();

			holder.layout = (RelativeLayout) view.findViewById(R.id.media_item);
			holder.image = (ImageView) view.findViewById(R.id.thumb_grid_image);
			holder.overlay = (ImageView) view.findViewById(R.id.overlay_grid_image);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		holder.mediaItem = mediaItem;

		// The database is queried once per item, not once per bind. If the query throws, refreshed
		// stays false and the query is retried on the next bind.
		if (!mediaItem.refreshed) {
			try {
				ElrovelApplication app = ElrovelApplication.getApplication();

				QueryBuilder<FileItem, Integer> queryBuilder = fileItemDao.queryBuilder();
				// The key is the hashCode of the upload path concatenated with the media path. For
				// example, upload path "/u" and path "/a.jpg" look up the hash of "/u/a.jpg".
				queryBuilder.where().eq("hashKey", (app.getBackupHelper().getUploadPath() + mediaItem.path).hashCode());
				queryBuilder.limit(1l);
				PreparedQuery<FileItem> preparedQuery = queryBuilder.prepare();

				FileItem fileItem = fileItemDao.queryForFirst(preparedQuery);
				if (fileItem != null) {
					// State 2 marks a file that is already uploaded.
					if (fileItem.getState() == 2) {
						// alreadyUploaded is only ever set to true here, so a later refresh can
						// mark an item uploaded but never unmark it.
						mediaItem.alreadyUploaded = true;
					}
				}

				mediaItem.refreshed = true;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		// Each bind requests a thumbnail into the recycled ImageView, passing the current skip
		// flag and a drawable chosen by file type.
		imageDownloader.download(mediaItems.get(position).path, holder.image, skipLoadImage.get(), Utils.getDrawableForFile(context, holder.mediaItem.path));

		updateItem(holder);

		final ViewHolder finalHolder = holder;
		// A new listener is set on every bind so that a click toggles the item this recycled cell
		// now shows.
		holder.layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mediaItem.selected = !mediaItem.selected;

				updateItem(finalHolder);

				if (listener != null) {
					listener.onMediaItemChangeSelectedState(mediaItem);
				}
			}
		});

		return view;
	}

	/**
	 * An uploaded item always shows an overlay: the combined one when selected, the uploaded one
	 * otherwise. An item that is not uploaded shows the selected overlay only while selected and
	 * is hidden otherwise.
	 */
	private void updateItem(final ViewHolder holder) {
		if (holder.mediaItem.alreadyUploaded) {
			holder.overlay.setVisibility(View.VISIBLE);
			if (holder.mediaItem.selected) {
				holder.overlay.setImageDrawable(drawableUploadedAndSelected);
			} else {
				holder.overlay.setImageDrawable(drawableUploaded);
			}
		} else {
			if (holder.mediaItem.selected) {
				holder.overlay.setVisibility(View.VISIBLE);
				holder.overlay.setImageDrawable(drawableSelected);
			} else {
				holder.overlay.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each call notifies the grid. A load of 3 items therefore notifies once in clear, three times
	 * through addMediaItem, and once more in onPostExecute.
	 */
	public void clear() {
		if (mediaItems != null) {
			mediaItems.clear();
			notifyDataSetChanged();
		}
	}

	public void addMediaItem(MediaItem mediaItem) {
		if (mediaItems != null) {
			mediaItems.add(mediaItem);
			notifyDataSetChanged();
		}
	}

	/**
	 * cancel(true) may interrupt the background thread. fillAllMedia and fillMedia also poll
	 * isCancelled so they can stop early.
	 */
	public void cancelLoad() {
		if (loadMediaTask != null) {
			loadMediaTask.cancel(true);
			loadMediaTask = null;
		}
	}

	/**
	 * Items are made on the background thread and passed one at a time to onProgressUpdate, which
	 * appends them on the UI thread; the grid is told of each change. A cancelled task closes its
	 * dialog in onCancelled, as onPostExecute does not run.
	 */
	class LoadMediaTask extends AsyncTask<Void, MediaItem, Void> {

		/**
		 * Shown in onPreExecute and dismissed in onPostExecute or, after a cancel, in onCancelled.
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			clear();

			// The dialog is cancelable. Dismissing it cancels this task, which stops at its next
			// isCancelled check.
			dialog = ProgressDialog.show(context, "", context.getText(R.string.pending_string), true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			fillAllMedia();
			return null;
		}

		@Override
		protected void onProgressUpdate(MediaItem... mediaItems) {
			// Each publishProgress call passes a single item, so only index 0 is read.
			if (mediaItems != null && mediaItems.length > 0) {
				MediaItem mediaItem = mediaItems[0];
				addMediaItem(mediaItem);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			notifyDataSetChanged();

			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}

			if (listener != null) {
				listener.onMediaLoadFinished();
			}
		}

		@Override
		protected void onCancelled() {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
		}

		/**
		 * The query order is external images, internal images, external videos, then internal
		 * videos. A cancel noticed after a query closes that cursor and skips the remaining
		 * queries.
		 */
		private void fillAllMedia() {
			ContentResolver cr = context.getContentResolver();
			Cursor image_cursor = null, video_cursor = null;

			{
				// Open external image cursor
				String[] projection = { MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns._ID };
				image_cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

				if (isCancelled()) {
					if (image_cursor != null)
						image_cursor.close();
					return;
				}

				// Add media from external image cursor to the list of media.
				fillMedia(image_cursor, projection);

				// Open internal image cursor
				image_cursor = cr.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, null);

				if (isCancelled()) {
					if (image_cursor != null)
						image_cursor.close();
					return;
				}

				// Add media from internal image cursor to the list of media.
				fillMedia(image_cursor, projection);
			}

			{
				// Open external video cursor
				String[] projection = { MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns._ID };
				video_cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);

				if (isCancelled()) {
					if (video_cursor != null)
						video_cursor.close();
					return;
				}

				// Add media from external video cursor to the list of media.
				fillMedia(video_cursor, projection);

				// Open internal video cursor
				video_cursor = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, projection, null, null, null);

				if (isCancelled()) {
					if (video_cursor != null)
						video_cursor.close();
					return;
				}

				// Add media from internal video cursor to the list of media.
				fillMedia(video_cursor, projection);
			}
		}

		/**
		 * Takes ownership of the cursor and closes it in finally, both after the last row and on
		 * an early return for cancellation.
		 */
		private void fillMedia(Cursor cursor, String[] projection) {
			try {
				if (cursor == null || cursor.getCount() == 0) {
					return;
				} else {
					cursor.moveToFirst();
				}

				while (!cursor.isAfterLast()) {

					if (isCancelled()) {
						return;
					}

					MediaItem newMedia = new MediaItem();

					// If a column is missing in the cursor.
					if (cursor.getColumnCount() <= 0)
						continue;
					// Column 0 is the DATA path and column 1 is _ID, following the order of the
					// projection.
					newMedia.path = cursor.getString(0);

					if (cursor.getColumnCount() > 1)
						newMedia.mediaId = cursor.getString(1);

					// Hands the item to onProgressUpdate on the UI thread, so the list is never
					// modified from this background thread.
					publishProgress(newMedia);

					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

	}

}
