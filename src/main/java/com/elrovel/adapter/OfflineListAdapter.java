/*
 * Lists offline items as rows with a checkbox, an icon, the name, a size-and-date line and a share
 * badge. getView loads image thumbnails from the user's offline folder and shows file-type icons
 * for everything else. Ticking a row writes the selection into its item and, while the weakly held
 * OnResourceItemSelected listener is alive, reports the item to it. The checkbox listener is
 * detached before the box is synced to the item, so rebinding a recycled row does not fire a stale
 * callback.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CustomBitmapDisplayer;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;

public class OfflineListAdapter extends BaseAdapter {

	public class ViewHolder {

		ImageView shareIcon;
		
		CheckBox checkBox;
		ImageView icon;
		TextView title;
		TextView description;
		
		OfflineItem item;

		public OfflineItem getOfflineItem() {
			return item;
		}
		
		/**
		 * Sets the checkbox straight from the selection flag; getView uses updateItem instead,
		 * which leaves already-uploaded items untouched.
		 */
		public void update() {
			if (item.isSelected()){
				checkBox.setChecked(true);
				
			}
			else {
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

	/**
	 * Receives an item each time its row's checkbox changes state.
	 */
	public interface OnResourceItemSelected {

		void onResourceItemChangeSelectedState(ResourceItem item);

	}

	private List<OfflineItem> offlineItems;
	private LayoutInflater inflater;
	/**
	 * Held weakly so the adapter does not keep the listener alive; the field is set to null once
	 * its referent is gone.
	 */
	private WeakReference<OnResourceItemSelected> listener;
	private Context context;
	private MediaImageLoader imageLoader;

	private DateFormat dateFormatter;

	public OfflineListAdapter(Context context, List<OfflineItem> offlineItems,
			OnResourceItemSelected listener) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		imageLoader = MediaImageLoader.getInstance();
		this.offlineItems = offlineItems;
		this.listener = new WeakReference<OfflineListAdapter.OnResourceItemSelected>(listener);
		// The date format is read from the application config once, at construction.
		dateFormatter = ElrovelApplication.getApplication().getConfig().getDateFormat();
	}

	@Override
	public int getCount() {
		if (offlineItems == null) {
			return 0;
		}
		return offlineItems.size();
	}

	/**
	 * Removes by equality and ignores null; the row disappears only after the adapter reports a
	 * change.
	 */
	public void removeItem(OfflineItem item) {
		if (offlineItems != null && item != null) {
			offlineItems.remove(item);
		}
	}
	
	@Override
	public OfflineItem getItem(final int position) {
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
			convertView = inflater.inflate(R.layout.root_folder_list_item_type_list, null);
			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.item = item;
		holder.title.setText(item.getName());
		
		// type 2 is an image
		if (item.getType() != ResourceFilter.IMAGE) {
			// Cancels a load still pending from an earlier image item on this recycled row, so it
			// cannot replace the icon.
			holder.icon.setImageResource(Utils.getDrawableResForFile(context, item.getName()));
			imageLoader.cancelDisplayTask(holder.icon);
		}

		if (item.getType() == ResourceFilter.IMAGE) {

			ElrovelApplication app = ElrovelApplication.getApplication();

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(Utils.getDrawableResForFile(context, item.getName()))
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.delayBeforeLoading(0)
					.cacheInMemory()
					.displayer(new CustomBitmapDisplayer(400,
							Utils.getDrawableForFile(context, item.getName()), context))
					.build();

			// The local file name is the item id plus the lower-cased text after the last dot: id
			// 7 named "Scan.PNG" maps to "7.png" under the user's offline path.
			String[] nameParts = item.getName().split("\\.");
			String ext = nameParts[nameParts.length - 1].toLowerCase(Locale.ENGLISH);
			String fileName = item.getId() + "." + ext;
			String url = "file://" + app.getOfflinePathForUser() + "/" + fileName;
			// A row that already requested this URL is not reloaded.
			if (holder.icon.getTag() == null
					|| !holder.icon.getTag().equals(url)) {
				holder.icon.setTag(url);

				ErrorImageLoadingListener listener = new ErrorImageLoadingListener();

				listener.init(imageLoader, null, null);
				imageLoader.displayImage(url, holder.icon, options, listener);
			}

		} else {

			// The cleared tag makes a later image bind on this row always start a load.
			holder.icon.setTag(null);
		}

		// Without a modified date the row has no description line. Folders show the date alone;
		// files show the size string, a hyphen and the date.
		if (item.getModified() != null) {
			String size = Utils.getSizeString(item.getSize());
			String date = dateFormatter.format(item.getModified());
			// type 1 is a folder
			if (item.getType() == ResourceFilter.FOLDER) {
				holder.description.setText(date);
			} else {
				holder.description.setText(size + " - " + date);
			}

			holder.description.setVisibility(View.VISIBLE);

		} else {
			holder.description.setVisibility(View.GONE);
		}

		// Detach first: updateItem may call setChecked while the old listener is still attached.
		// That listener would then fire, setting the selection through the holder and reporting
		// the item previously bound to this recycled row.
		holder.checkBox.setOnCheckedChangeListener(null);
		updateItem(holder);
		
		final ViewHolder finalHolder = holder;
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Selection lives on the item, so it survives the row being recycled.
				finalHolder.item.setSelected(isChecked);
				
				if (listener != null) {
					OnResourceItemSelected _listener = listener.get();
					if (_listener != null) {
						_listener.onResourceItemChangeSelectedState(item);
					}
					else {
						// Once the listener has been collected, dropping the reference skips the
						// lookup on later changes.
						listener = null;
					}
				}
			}
		});
		
		holder.updateStatusView();
		
		return convertView;
	}

	/**
	 * Syncs the checkbox to the selection flag only for items not already uploaded, calling
	 * setChecked only when the two differ. For uploaded items the box keeps whatever state the row
	 * last had.
	 */
	private void updateItem(ViewHolder holder) {
		if (!holder.item.alreadyUploaded) {
			if (holder.item.isSelected() && !holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(true);
			}
			else if (!holder.item.isSelected() && holder.checkBox.isChecked()) {
				holder.checkBox.setChecked(false);
			}
		}
		
	}
}
