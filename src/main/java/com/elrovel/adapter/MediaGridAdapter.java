/*
 * Feeds a grid of resource items, one media_grid_item cell per list entry. getView reuses a
 * recycled cell through the ViewHolder kept in its tag. It then shows a file-type icon or, for
 * images when a user is signed in, starts a server thumbnail load through the shared
 * MediaImageLoader. The ImageView tag holds the URL last requested for that cell: a rebind can
 * skip a repeated load, and a non-image bind clears it.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.List;

public class MediaGridAdapter extends BaseAdapter {

	/**
	 * Caches a cell's child views and the item bound to it; the instance lives in the cell view's
	 * tag for as long as the view is recycled.
	 */
	public class ViewHolder {
		ImageView shareIcon;
		ImageView image;
		TextView filename;

		ResourceItem item;

		public ResourceItem getResourceItem() {
			return item;
		}

		/**
		 * Shows the share icon for shared items and removes it from layout otherwise; with no item
		 * bound it leaves the icon unchanged.
		 */
		public void updateStatusView() {
			if (item != null) {
				if (item.isShared()) {
					shareIcon.setVisibility(View.VISIBLE);
				} else {
					shareIcon.setVisibility(View.GONE);

				}
			}
		}
	}

	private Context context;

	private List<? extends ResourceItem> resourceItems;
	private LayoutInflater inflater;
	private String path;

	private MediaImageLoader imageLoader;

	public MediaGridAdapter(Context context,
			List<? extends ResourceItem> resourceItems) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resourceItems = resourceItems;
		imageLoader = MediaImageLoader.getInstance();

	}

	public MediaGridAdapter(Context context,
			List<? extends ResourceItem> resourceItems, String path) {
		this(context, resourceItems);
		this.path = path;

	}

	@Override
	public int getCount() {
		if (resourceItems == null) {
			return 0;
		}
		return resourceItems.size();
	}

	@Override
	public Object getItem(int position) {
		return resourceItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ResourceItem item = resourceItems.get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.media_grid_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.media_grid_image);
			holder.filename = (TextView) convertView
					.findViewById(R.id.media_grid_item_filename);
			holder.shareIcon = (ImageView) convertView
					.findViewById(R.id.share_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// type 2 is an image; without a signed-in user it shows its icon too
		if (item.getType() != ResourceFilter.IMAGE || !Settings.isUserAuthorized(context)) {
			// A recycled cell may still have a thumbnail load pending from an earlier image item;
			// cancelling keeps it from replacing this icon, and the null tag makes the next image
			// bind start a fresh load.
			imageLoader.cancelDisplayTask(holder.image);
			holder.image.setImageResource(Utils.getDrawableResForFile(context,
					item.getName()));
			holder.image.setTag(null);
		}

		if (item.getType() == ResourceFilter.IMAGE) {
			int mode = 0;

			if (Settings.isUserAuthorized(context)) {
				int drawable = Utils.getDrawableResForFile(context,	item.getName());
				// The file-type icon is the stub shown while loading; bitmaps are downsampled by
				// powers of two and kept in memory as RGB_565.
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(drawable).cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
				.delayBeforeLoading(0).build();
				// Requests a square thumbnail: the media_item_size dimension in pixels is passed
				// as both width and height.
				String url = ServerUrls
						.getImageDownloadUrl(
								context,
								item.getId(),
								context.getResources().getDimensionPixelSize(
										R.dimen.media_item_size),
								context.getResources().getDimensionPixelSize(
										R.dimen.media_item_size), mode);
				
				// A load starts only when the tag differs from this URL, so rebinding the same
				// image item does not restart it.
				if (holder.image.getTag() == null || !holder.image.getTag().equals(url)) {
					holder.image.setTag(url);
					ErrorImageLoadingListener listener = new ErrorImageLoadingListener();
					listener.init(imageLoader, null, null);
					imageLoader.displayImage(url,holder.image, options, listener);
				}

			}

		}

		// Grid cells never show the file name.
		holder.filename.setVisibility(View.GONE);

		holder.item = item;
		holder.updateStatusView();
		
		return convertView;
	}
}
