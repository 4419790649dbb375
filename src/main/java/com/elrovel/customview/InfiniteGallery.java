/*
 * Shows a list of image items in a Gallery that first loads them all through an
 * InfiniteGalleryLoadAdapter. setImages pads the list and passes it to the adapter, with this view
 * as the load callback. onAllImagesWasLoaded then attaches or refreshes the adapter, moves the
 * selection and forwards the event.
 */
package com.elrovel.customview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Gallery;

import com.elrovel.adapter.InfiniteGalleryLoadAdapter;
import com.elrovel.adapter.InfiniteGalleryLoadAdapter.OnLoadAllImages;
import com.elrovel.config.Config;
import com.elrovel.model.PathResourceItem;
import com.elrovel.utils.DpToPixelsUtils;
import com.elrovel.utils.Utils;

import java.util.List;

/**
 * The  Infinite Horizontal Gallery
 */

public class InfiniteGallery extends Gallery implements OnLoadAllImages {
	/**
	 * Replaced by each setImages call and told after the gallery is shown; may be null.
	 */
	private OnLoadAllImages listener;

	public InfiniteGallery(final Context context) {
		super(context);
		init();
	}

	public InfiniteGallery(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public InfiniteGallery(final Context context, final AttributeSet attr) {
		super(context, attr);
		init();
	}

	/**
	 * Do not fade out the edges
	 */
	private void init() {
		setHorizontalFadingEdgeEnabled(false);
	}

	private InfiniteGalleryLoadAdapter infinityAdapter;

	public void setImages(final List<PathResourceItem> images, final OnLoadAllImages listener) {
		this.listener = listener;

		// Add empty items to show at least fixed minimal number of images per screen
		final int MIN_IMAGES = 10;

		// Pads the caller's list in place. For example, 7 images get 3 items with the path
		// fallback, giving 10. A null list is passed on unpadded.
		if (images != null && images.size() < MIN_IMAGES) {
			final int missing = MIN_IMAGES - images.size();
			for (int j = 0; j < missing; j++) {
				final PathResourceItem emptyImage = new PathResourceItem();
				emptyImage.setPath("fallback");
				images.add(emptyImage);
			}
		}
		// Only the first call builds the adapter. Later calls reuse it, so it is attached once in
		// onAllImagesWasLoaded and refreshed afterwards.
		if (infinityAdapter == null) {
			infinityAdapter = new InfiniteGalleryLoadAdapter(getContext(), images);
			infinityAdapter.loadAllImages(this);
		} else {
			infinityAdapter.setImages(images, this);
		}
	}

	/**
	 * Show the gallery
	 */
	@Override
	public void onAllImagesWasLoaded() {
		if (Config.NEED_LOG) {
			Log.d(this.getClass().getName(), "all images all loaded");
		}
		// The labelled block lets a null context skip the selection step while the listener below
		// is still told.
		showGallery: {
			if (getAdapter() == null) {
				if (Config.NEED_LOG) {
					Log.d(this.getClass().getName(), "set Adapter");
				}
				setAdapter(infinityAdapter);
			} else {
				if (Config.NEED_LOG) {
					Log.d(this.getClass().getName(), "notifyDataSetChanged");
				}
				infinityAdapter.notifyDataSetChanged();
			}
			if (null == getContext()) {
				break showGallery;
			}

			final Point display = Utils.getDisplaySize(getContext());
			int width = display.x, padding = 120;
			final int count=width / DpToPixelsUtils.convertToPix(getContext(), padding) / 2;
			Log.d(getClass().getName(),
					"count:" + count + ",infinityAdapter.getRealCount():" + infinityAdapter.getRealCount());
			int i = 0;
			// Steps back from the middle of the adapter count to the nearest position that is a
			// multiple of the real count. With a middle of 1003 and a real count of 10, i becomes
			// 3 and the selection goes to 1002.
			while ((getCount() / 2 - i) % infinityAdapter.getRealCount() != 0) {
				i++;
			}
			setSelection(getCount() / 2 - i + 2);

		}
		if (listener != null) {
			listener.onAllImagesWasLoaded();
		}
	}
}
