/*
 * Shows a list of RootFolder rows, recycling row views through a private ViewHolder kept as each
 * view's tag. Every row gets the same folder icon and the folder's name. Only backup folders show
 * a description line, which holds the last connection time formatted with the application's
 * configured DateFormat. That format is read once, in the constructor.
 */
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
import com.elrovel.model.RootFolder;

import java.text.DateFormat;
import java.util.List;

public class ElrovelRootFoldersListAdapter extends BaseAdapter {

    private class ViewHolder {
        TextView title;
        TextView description;
        ImageView icon;
    }

    private LayoutInflater inflater;
    private List<RootFolder> rootFolders;
    private DateFormat dateFormatter;

    public ElrovelRootFoldersListAdapter(Context context, List<RootFolder> rootFolders) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rootFolders = rootFolders;
        // Read once from the application config, so the application object must already be set up
        // when the adapter is built, and later config changes are not picked up.
        this.dateFormatter = ElrovelApplication.getApplication().getConfig().getDateFormat();  
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView do not repeat this check.
        if (rootFolders == null) {
            return 0;
        }
        return rootFolders.size();
    }

    @Override
    public Object getItem(int position) {
        return rootFolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids are not stable if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.elrovel_fragment_root_folders_list_item, null);
            holder = new ViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RootFolder rootFolder = rootFolders.get(position);
        // The icon is the same for every type and is set on each bind, so recycled rows never keep
        // another icon.
        holder.icon.setImageResource(R.drawable.ico_folder);

        // Each branch sets the description visibility because a recycled row may have shown a
        // backup date. A folder type that matches none of the three branches keeps whatever
        // description state the recycled row had.
        if (rootFolder.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeFiles)) {
            holder.description.setVisibility(View.GONE);
        } else if (rootFolder.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeBackup)) {
            // getModified() is passed straight to the formatter, so a backup folder needs a
            // non-null modified value here.
            holder.description.setText("Last connection: " + this.dateFormatter.format(rootFolder.getModified()));
            holder.description.setVisibility(View.VISIBLE);
        } else if (rootFolder.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeCommon)) {
            holder.description.setVisibility(View.GONE);
        }

        holder.title.setText(rootFolder.getName());

        return convertView;
    }

}
