/*
 * Flattens a map of titled sections into one grid with headers. The keys list fixes the section
 * order, and each key maps to that section's items. Every position lookup walks the keys in order,
 * subtracting section sizes until the position falls inside one, so getItem, getHeaderView and
 * getHeaderId agree on a cell's section. Cells are bound like the plain media grid: a file-type
 * icon or, for images when signed in, a server thumbnail whose URL is tracked in the ImageView
 * tag.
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
import com.elrovel.customview.GridNiceHeadersSimpleAdapter;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MediaNiceGridAdapter extends BaseAdapter implements GridNiceHeadersSimpleAdapter  {

	public class ViewHolder {
		ImageView shareIcon;
		ImageView image;
		TextView filename;

		ResourceItem item;

		public ResourceItem getResourceItem() {
			return item;
		}

		public ImageView getImageView() {
			return image;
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

	private Map<String, List<PathResourceItem>> map;
	private List<String> keys;
	private LayoutInflater inflater;

	private MediaImageLoader imageLoader;

	public MediaNiceGridAdapter(Context context,
			Map<String, List<PathResourceItem>> map, ArrayList<String> keys) {
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.map = map;
		this.keys = keys;
		imageLoader = MediaImageLoader.getInstance();
	}

	@Override
	public int getCount() {
		if (map == null) {
			return 0;
		}
		int size = 0;
		for (String key : keys) {
			// Every key must have a list in the map; for a missing one map.get returns null and
			// the size call throws.
			size += map.get(key).size();
		}

		return size;
	}

	@Override
	public Object getItem(int position) {
		// Example: section A holds 3 items and B holds 2, position 4. A gives 4-3=1, not negative,
		// so index becomes 1; B gives 1-2=-1, so B's item at index 1 is returned. Positions past
		// the last section return null.
		int index = position;
		for (String key : keys) {
			int next = index - map.get(key).size();
			if (next < 0) {
				return map.get(key).get(index);
			}
			index = next;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Counts and lookups read the keys on every call, so a new list takes effect at once, but the
	 * grid only redraws after the adapter reports a change.
	 */
	public void setKeys(List<String> keys) {
		this.keys = keys;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		ResourceItem item = (ResourceItem) getItem(position);

		// A recycled view with no holder in its tag is inflated afresh rather than cast.
		if (convertView == null || convertView.getTag() == null) {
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
			// Cancels any load still pending on a recycled cell so it cannot overwrite this icon;
			// the null tag forces the next image bind to load again.
			imageLoader.cancelDisplayTask(holder.image);
			holder.image.setImageResource(Utils.getDrawableResForFile(context,
					item.getName()));
			holder.image.setTag(null);
		}

		if (item.getType() == ResourceFilter.IMAGE) {
			int mode = 0;

			if (Settings.isUserAuthorized(context)) {

				int drawable = Utils.getDrawableResForFile(context,	item.getName());
				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showStubImage(drawable)
				.cacheInMemory()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.delayBeforeLoading(0)
				.build();
				String url = ServerUrls.getImageDownloadUrl(
								context,
								item.getId(),
								context.getResources().getDimensionPixelSize(
										R.dimen.media_item_size),
								context.getResources().getDimensionPixelSize(
										R.dimen.media_item_size), mode);
				
				// Skips the load when this cell already requested the same URL.
				if (holder.image.getTag() == null || !holder.image.getTag().equals(url)) {
					holder.image.setTag(url);
					ErrorImageLoadingListener listener = new ErrorImageLoadingListener();
					listener.init(imageLoader, null, null);
					imageLoader.displayImage(url,holder.image, options, listener);
				}

			}

		}

		holder.filename.setVisibility(View.GONE);
		holder.item = item;
		holder.updateStatusView();

		return convertView;
	}

	protected class HeaderViewHolder {
		public TextView textView;
		public View separator;
	}

	// NICEHEADERS
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			// Inflating against the parent without attaching gives the header the parent's layout
			// params.
			convertView = inflater.inflate(R.layout.section_header,	parent, false);
			holder = new HeaderViewHolder();
			holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
			holder.separator = convertView.findViewById(R.id.separator_1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// Same section walk as getItem; the text becomes the first key at which the running
		// remainder turns negative.
		int start = position;
		if (keys != null)
			for (String key : keys) {
				start = start - map.get(key).size();
				if (start < 0) {
					holder.textView.setText(key);
					break;
				}

			}
		// With no sections at all, the header's text and separator are both hidden.
		if (keys == null || keys.size() == 0) {
			holder.textView.setVisibility(View.GONE);
			holder.separator.setVisibility(View.GONE);
		} else {
			holder.textView.setVisibility(View.VISIBLE);
			holder.separator.setVisibility(View.VISIBLE);
		}

		return convertView;

	}

	@Override
	public long getHeaderId(int position) {
		int start = position;

		for (String key : keys) {
			start = start - map.get(key).size();
			if (start < 0) {
				// Returning the key's hash gives every position in a section the same id, which is
				// how cells are grouped under one header. With sections of 3 and 2 items,
				// positions 0 to 2 get A's hash and 3 to 4 get B's. Positions past the end get 0.
				return key.hashCode();
			}
		}
		return 0;
	}
}
