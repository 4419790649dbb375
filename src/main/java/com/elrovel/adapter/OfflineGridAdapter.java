/*
 * Shows offline items in a grid of file_grid_item cells with a name, a selection tick and a share
 * badge. Images load from the user's offline folder through the shared MediaImageLoader, and other
 * types show a file-type icon. The ImageView tag records the local file URL last requested, so
 * rebinding the same item skips a reload. Each cell's holder keeps the bound item for callers.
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
import com.nostra13.universalimageloader.core.display.CustomBitmapDisplayer;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.List;
import java.util.Locale;

public class OfflineGridAdapter extends BaseAdapter {

	public class ViewHolder {
		ImageView shareIcon;
		ImageView image;
		
		TextView filename;
		ImageView tick;
		
		OfflineItem item;

		public OfflineItem getOfflineItem() {
			return item;
		}
		
		/**
		 * Shows the tick for a selected item and removes it otherwise; an item must already be
		 * bound to the holder.
		 */
		public void update() {
			if (item.isSelected()){
				tick.setVisibility(View.VISIBLE);
				
			}
			else {
				tick.setVisibility(View.GONE);
			}
		}
		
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
	private List<OfflineItem> offlineItems;
	private LayoutInflater inflater;
	private MediaImageLoader imageLoader;
	
	public OfflineGridAdapter(Context context, List<OfflineItem> offlineItems) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.offlineItems = offlineItems;
		imageLoader = MediaImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		if (offlineItems == null) {
			return 0;
		}
		return offlineItems.size();
	}

	@Override
	public Object getItem(final int position) {
		return offlineItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final OfflineItem item = offlineItems.get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_grid_item, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.media_grid_image);
			holder.filename = (TextView) convertView.findViewById(R.id.media_grid_item_filename);
			holder.tick = (ImageView) convertView.findViewById(R.id.tick);
			holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// type 2 is an image
		if (item.getType() != ResourceFilter.IMAGE) {
			// Stops a pending image load left by an earlier item on this recycled cell from
			// replacing the icon; the null tag makes the next image bind load again.
			imageLoader.cancelDisplayTask(holder.image);
			holder.image.setImageResource(Utils.getDrawableResForFile(context, item.getName()));
			holder.image.setTag(null);
		}

		if (item.getType() == ResourceFilter.IMAGE) {
			ElrovelApplication app = ElrovelApplication.getApplication();
			// The file-type icon serves as the stub and is also handed to the custom displayer;
			// bitmaps keep full ARGB_8888 colour and are cached in memory.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showStubImage(	Utils.getDrawableResForFile(context, item.getName()))
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.delayBeforeLoading(0)
			.cacheInMemory()
			.displayer(new CustomBitmapDisplayer(400,
					Utils.getDrawableForFile(context, item.getName()), context))
			.build();
			
			// The local file is named by the item id plus the lower-cased text after the last dot
			// of the display name. Id 42 named "Trip.JPG" gives "42.jpg" under the user's offline
			// path. A name without a dot uses the whole name as the extension.
			String[] nameParts = item.getName().split("\\.");
			String ext = nameParts[nameParts.length - 1].toLowerCase(Locale.ENGLISH);
			String fileName = item.getId() + "." + ext;
			String url = "file://" + app.getOfflinePathForUser() + "/" + fileName;
			// A load starts only when the URL differs from the one this cell last requested.
			if (holder.image.getTag() == null
					|| !holder.image.getTag().equals(url)) {
				holder.image.setTag(url);
				ErrorImageLoadingListener listener = new ErrorImageLoadingListener();
				listener.init(imageLoader, null, null);
				imageLoader.displayImage(url, holder.image, options, listener);
			}

		}
		
		// Unlike the media grids, offline cells always show the file name.
		holder.filename.setVisibility(View.VISIBLE);
		holder.item = item;
		holder.filename.setText(item.getName());
		
		// The tick and the share badge both read the holder's item, so they are refreshed only
		// after it is stored.
		holder.update();
		holder.updateStatusView();
		
		return convertView;
	}
}
