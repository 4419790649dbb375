package com.elrovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.utils.Utils;

import java.util.List;

/**
 * Rows of recent documents: the file-type icon, the name, and "size - date".
 */
public class DocumentsListAdapter extends BaseAdapter {

	public class ViewHolder {
		ImageView icon;
		TextView title;
		TextView description;
		PathResourceItem item;

		public PathResourceItem getPathResourceItem() {
			return item;
		}
	}

	private final Context context;
	private final List<PathResourceItem> items;

	public DocumentsListAdapter(Context context, List<PathResourceItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PathResourceItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view without a holder tag is inflated fresh instead of cast.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.elrovel_fragment_root_folders_list_item, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.description);
			holder.description.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PathResourceItem item = items.get(position);
		holder.item = item;
		holder.icon.setImageResource(Utils.getDrawableResForFile(context, item.getName()));
		holder.title.setText(item.getName());
		String size = Utils.getSizeString(item.getSize());
		holder.description.setText(item.getModified() == null ? size
				: size + " - " + ElrovelApplication.getApplication().getConfig().getDateFormat().format(item.getModified()));
		return convertView;
	}
}
