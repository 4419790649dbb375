package com.elrovel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrovel.dev.R;
import com.elrovel.model.ResourceItem;

import java.util.List;

/**
 * Rows of the folders a destination can be chosen from. The caller fills the list in place and
 * calls notifyDataSetChanged.
 */
public class ChooseDestinationListAdapter extends ArrayAdapter<ResourceItem> {

    public ChooseDestinationListAdapter(Context context, List<ResourceItem> items) {
        super(context, R.layout.elrovel_fragment_root_folders_list_item, R.id.title, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(R.id.title)).setText(getItem(position).getName());
        return view;
    }
}
