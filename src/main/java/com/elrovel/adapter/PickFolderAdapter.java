package com.elrovel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrovel.dev.R;
import com.elrovel.model.Option;

import java.util.List;

/**
 * Rows of the local folders a save can go to, one per folder Option.
 */
public class PickFolderAdapter extends ArrayAdapter<Option> {

	public PickFolderAdapter(Context context, List<Option> items) {
		super(context, R.layout.elrovel_fragment_root_folders_list_item, R.id.title, items);
	}

	/**
	 * Replaces the rows with the given folders.
	 */
	public void addItems(List<Option> items) {
		clear();
		addAll(items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view.findViewById(R.id.title)).setText(getItem(position).getName());
		return view;
	}
}
