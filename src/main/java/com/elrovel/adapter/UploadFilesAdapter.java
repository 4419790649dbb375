/*
 * Shows a list of Option rows for picking files to upload, each with a name and an icon, and for
 * plain files a size line and a checkbox. Options whose data is "Parent Directory" or "is_folder"
 * get no checkbox, so only file rows can be selected. getView brings a recycled row's checkbox in
 * line with its Option before it attaches a new listener. A toggle writes the new state into the
 * Option first and then reports that Option through OnFileOptionItemSelected.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovel.dev.R;
import com.elrovel.model.Option;
import com.elrovel.utils.Utils;

import java.util.List;

public class UploadFilesAdapter extends BaseAdapter {

	/**
	 * Called after a row's checkbox changes, once the Option's selected flag has already been
	 * updated.
	 */
	public interface OnFileOptionItemSelected {

		void onFileOptionItemChangeSelectedState(Option option);

	}

	private Context context;
	private OnFileOptionItemSelected listener;
	/**
	 * Held by reference. getCount treats null as empty, but getItem and getView index into it
	 * directly.
	 */
	private List<Option> items;

	/**
	 * Stored on each inflated row through setTag. option always points to the Option the row
	 * currently shows, so updateItem and the listener act on the current model.
	 */
	private class ViewHolder {

		CheckBox checkBox;

		TextView title;
		TextView description;
		ImageView icon;

		Option option;
	}

	public UploadFilesAdapter(Context context, List<Option> items, OnFileOptionItemSelected listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;
		return items.size();
	}

	@Override
	public Option getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.root_folder_list_item_type_list, null);

			holder = new ViewHolder();
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Option option = items.get(position);
		holder.option = option;

		if (option != null) {
			holder.title.setText(option.getName());

			// The Option's data string doubles as a row type. The parent-directory entry gets an
			// up icon, a folder gets the folder icon, and both hide their checkbox and
			// description.
			if ("Parent Directory".equalsIgnoreCase(option.getData())) {
				holder.checkBox.setVisibility(View.GONE);
				holder.icon.setImageResource(R.drawable.up_icon);
				holder.description.setVisibility(View.GONE);
			} else if ("is_folder".equalsIgnoreCase(option.getData())) {
				holder.checkBox.setVisibility(View.GONE);
				holder.icon.setImageDrawable(Utils.getDrawableForFile(context, "folder"));
				holder.description.setVisibility(View.GONE);
			} else {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(Utils.getDrawableForFile(context, option.getName()));
				// For a file row the data holds its size, parsed as a long. For example, data
				// "2048" shows the prefix text followed by Utils.getSizeString(2048).
				holder.description.setText(context.getText(R.string.upload_files_file_info_prefix) + Utils.getSizeString(Long.parseLong(option.getData())));
				holder.description.setVisibility(View.VISIBLE);
			}
		}

		// Syncs the checkbox with the model before this row's listener is set. A recycled row's
		// previous listener is detached first, so the sync reports no option to the callback.
		holder.checkBox.setOnCheckedChangeListener(null);
		updateItem(holder);

		final ViewHolder finalHolder = holder;
		// When the listener is attached, finalHolder.option and the captured option are the same
		// object, so the model update and the callback refer to one Option.
		holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				finalHolder.option.setSelected(isChecked);

				updateItem(finalHolder);

				if (listener != null)
					listener.onFileOptionItemChangeSelectedState(option);
			}
		});

		return convertView;
	}

	/**
	 * Pushes the model's selected flag into the checkbox. Called inside onCheckedChanged, it sets
	 * the value the box already holds, so the listener does not fire a second time.
	 */
	private void updateItem(final ViewHolder holder) {
		if (holder.option.isSelected()) {
			holder.checkBox.setChecked(true);
		} else {
			holder.checkBox.setChecked(false);
		}
	}

}
