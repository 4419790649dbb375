/*
 * Binds resource items to list rows that show a checkbox, an icon, a title, a size and date line
 * and a share marker. getView reuses rows through ViewHolder and picks the icon: a file-type
 * drawable, or for images when a user is signed in, a server thumbnail loaded through
 * MediaImageLoader. It also syncs the checkbox with the item's selected state. Checking a box
 * updates the item and notifies the listener, which is held weakly and dropped once collected. The
 * list is held by reference, so removeItem changes the caller's list.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.model.ShareResourceItemType;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<? extends ResourceItem> all;
	private MediaImageLoader imageLoader;

	/**
	 * Held weakly so the adapter does not keep the selection listener alive; onCheckedChanged sets
	 * this field to null once the referent is gone.
	 */
	private WeakReference<OnResourceItemSelected> listener;
	private String path;

	public interface OnResourceItemSelected {
		public void onResourceItemChangeSelectedState(ResourceItem item);
	}

	public ListAdapter(final Context context, final List<ResourceItem> all, final String path, OnResourceItemSelected onResourceItemSelected) {
		super();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.path = path;
		imageLoader = MediaImageLoader.getInstance();
		this.all = all;
		listener = new WeakReference<>(onResourceItemSelected);
	}

    public ListAdapter(final Context context, final List<PathResourceItem> all, OnResourceItemSelected onResourceItemSelected) {
        super();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        imageLoader = MediaImageLoader.getInstance();
        this.all = all;
        listener = new WeakReference<>(onResourceItemSelected);
    }



	@Override
	public int getCount() {
		// A null list counts as empty here.
		return all == null ? 0 : all.size();
	}

	public void removeItem(ResourceItem item) {
		if (all != null && item != null) {
			all.remove(item);
		}
	}

	@Override
	public ResourceItem getItem(int position) {
		return all.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		final ResourceItem resourceItem = all.get(position);
		ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.root_folder_list_item_type_list, parent, false);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) v.findViewById(R.id.checkbox);
			holder.icon = (ImageView) v.findViewById(R.id.icon);
			holder.title = (TextView) v.findViewById(R.id.title);
			holder.description = (TextView) v.findViewById(R.id.description);
			holder.shareIcon = (ImageView) v.findViewById(R.id.share_icon);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		// The holder's item is replaced on every bind, so the checkbox listener below acts on the
		// row's current item.
		holder.item = resourceItem;

		holder.title.setText(resourceItem.getName());

		// A recycled row may still have an image load in flight. Cancelling it keeps a late
		// thumbnail from replacing the file-type drawable, which an image shows too while no
		// user is signed in.
		if (!Utils.isResourceItemImage(resourceItem) || !Settings.isUserAuthorized(context)) {
			imageLoader.cancelDisplayTask(holder.icon);
			holder.icon.setImageDrawable(getDrawable(resourceItem));
		}

		if (Utils.isResourceItemImage(resourceItem)) {
			// The stub is the file-type icon for the name, shown while the thumbnail loads. The
			// view is reset first so a recycled row does not keep another file's picture.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(Utils.getDrawableResForFile(context, resourceItem.getName()))
					.cacheInMemory()
					.resetViewBeforeLoading()
					.bitmapConfig(Bitmap.Config.RGB_565)
					.delayBeforeLoading(0)
					.build();
			if (Settings.isUserAuthorized(context)) {
				String imageUrl;
				if (resourceItem instanceof ShareResourceItem) {
					// Shared items are fetched by getItemId and others by getId, both at the
					// square list_item_size dimension.
					imageUrl = ServerUrls.getImageDownloadUrl(context, ((ShareResourceItem) resourceItem).getItemId(), context.getResources().getDimensionPixelSize(R.dimen.list_item_size), context.getResources()
							.getDimensionPixelSize(R.dimen.list_item_size), 0);
				} else
					imageUrl = ServerUrls.getImageDownloadUrl(context, resourceItem.getId(), context.getResources().getDimensionPixelSize(R.dimen.list_item_size), context.getResources()
							.getDimensionPixelSize(R.dimen.list_item_size), 0);
				// The URL kept in the tag skips a reload when a row is bound again to the same
				// image. Clearing the tag in the other branches makes a row that later shows an
				// image start a new load.
				if (holder.icon.getTag() == null || !holder.icon.getTag().equals(imageUrl)) {
					holder.icon.setTag(imageUrl);
					ErrorImageLoadingListener loadingListener = new ErrorImageLoadingListener();
					// No progress bar or session listener is passed for list thumbnails.
					loadingListener.init(imageLoader, null, null);
					imageLoader.displayImage(imageUrl, holder.icon, options, loadingListener);
				}
			} else
				holder.icon.setTag(null);
		} else {
			holder.icon.setTag(null);
		}
		if (resourceItem.getModified() != null) {
			String size = Utils.getSizeString(resourceItem.getSize());
			String date = ElrovelApplication.getApplication().getConfig().getDateFormat().format(resourceItem.getModified());
            // Folders show only the modification date and files show size then date; with no
            // modification date the line is hidden.
            if (Utils.isResourceItemFolder(resourceItem)) {
                holder.description.setText(date);
            } else {
                holder.description.setText(size + " - " + date);
            }
			holder.description.setVisibility(View.VISIBLE);
		} else
			holder.description.setVisibility(View.GONE);

		// The listener is removed before updateItem sets the checkbox, so syncing the box from the
		// model does not call setSelected or notify the listener. It is attached again afterwards.
		holder.checkBox.setOnCheckedChangeListener(null);
		updateItem(holder);
		final ViewHolder finalHolder = holder;
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				finalHolder.item.setSelected(isChecked);
				if (listener != null) {
					final OnResourceItemSelected l = listener.get();
					if (l != null) {
						l.onResourceItemChangeSelectedState(resourceItem);
					} else
						listener = null;
				}
			}
		});
		holder.updateStatusView();
		return v;
	}

	// Share items and regular items use different type codes for folders
	private Drawable getDrawable(ResourceItem resourceItem) {
		if (resourceItem instanceof ShareResourceItem) {
			if (resourceItem.getType() == ShareResourceItemType.FOLDER)
				return Utils.getDrawableForFile(context, "folder");
			else {
				if (resourceItem.getName() != null) {
					return Utils.getDrawableForFile(context, resourceItem.getName());
				}
			}
		} else {
			if (resourceItem.getType() == ResourceFilter.FOLDER)
				return Utils.getDrawableForFile(context, "folder");
			else {
				if (resourceItem.getName() != null) {
					return Utils.getDrawableForFile(context, resourceItem.getName());
				}
			}
		}
		// Reached only by a non-folder item with a null name, which leaves the icon empty.
		return null;
	}

	private void updateItem(ViewHolder holder) {

		// Items marked alreadyUploaded keep whatever state their checkbox already has; for other
		// items the box changes only when it differs from isSelected.
		if (!holder.item.alreadyUploaded) {
			if (holder.item.isSelected() && !holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(true);
			} else if (!holder.item.isSelected() && holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
			}
		}
	}

	public class ViewHolder {
		ImageView icon;
		CheckBox checkBox;
		TextView title;
		TextView description;
		ResourceItem item;
		ImageView shareIcon;

		public ResourceItem getResourceItem() {
			return item;
		}

		/**
		 * Unlike getView, this sets the box while its listener may still be attached, so it can
		 * trigger onCheckedChanged.
		 */
		public void update() {
			if (item.isSelected()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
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
}
