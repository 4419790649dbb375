/*
 * Supplies the cells of a menu grid from a mixed list of RootFolder and ElrovelMenuItem objects,
 * and reuses inflated cells through a ViewHolder kept as each view's tag. getCount and getView
 * both test whether the list size is odd, and in that case the last position becomes a footer cell
 * that reads nothing from the list. RootFolder entries take their icon and title from their folder
 * type, menu items supply their own icon resource and title, and the bound object is left on the
 * holder, where getObject returns it.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrovel.dev.R;
import com.elrovel.model.RootFolder;

import java.util.List;

/**
 * Menu grid that holds RootFolder and ElrovelMenuItem objects. An odd count is padded with one
 * footer cell.
 */
public class ElrovelMenuGridAdapter extends BaseAdapter {

    /**
     * Child views found once at inflation, plus the object last bound to the cell; because it is
     * the cell view's tag, code holding a cell view can reach that object through getObject.
     */
    public class ViewHolder {
        ImageView icon;
        TextView title;
        /**
         * Only set on the non-footer path of getView, so a recycled view that becomes the footer
         * keeps the object it held before (or null for a fresh view).
         */
        Object object;

        public Object getObject() {
            return object;
        }
    }

    private LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount treats null as empty, but getItem and getView read
     * it without a null check.
     */
    private List<Object> menuObjects;

    public ElrovelMenuGridAdapter(Context context, List<Object> menuObjects) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.menuObjects = menuObjects;
    }

    @Override
    public int getCount() {
        if (menuObjects == null) {
            return 0;
        }

        // odd number of items: one extra cell for the footer
        if (menuObjects.size() % 2 == 1) {
            // Example: 5 objects give 6 cells, and position 5 is the footer.
            return menuObjects.size() + 1;
        }

        return menuObjects.size();
    }

    @Override
    public Object getItem(int position) {
        // Only positions below menuObjects.size() map to list entries; the padding footer position
        // has no item of its own.
        return menuObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay with an object if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.elrovel_fragment_grid_menu_item, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // With an odd size, getCount() - 1 equals menuObjects.size(), the one position that has no
        // list entry. The footer returns before icon, title and holder.object are touched.
        if (menuObjects.size() % 2 == 1 && position == getCount() - 1) {
            convertView.setOnClickListener(null);
            convertView.findViewById(R.id.footer_label2).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.footer_label).setVisibility(View.GONE);

            return convertView;
        }
        
        // Both labels must be reset here because a recycled view may last have served as the
        // footer with the opposite visibility.
        convertView.findViewById(R.id.footer_label2).setVisibility(View.GONE);
        convertView.findViewById(R.id.footer_label).setVisibility(View.VISIBLE);
        
        Object object = menuObjects.get(position);

        if (object instanceof RootFolder) {
            RootFolder r = (RootFolder) object;

            // The icon comes from this if chain and the title from the switch below; a folder type
            // that matches none of them leaves the recycled cell's previous icon and title in
            // place.
            if (r.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeFiles)) {
                holder.icon.setImageResource(R.drawable.my_files);
            } else if (r.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeBackup)) {
                holder.icon.setImageResource(R.drawable.computer_backup);
            } else if (r.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeCommon)) {
                holder.icon.setImageResource(R.drawable.common_files);
            }

            switch (r.getRootFolderType()) {
                case RootFolderTypeBackup: 
                	holder.title.setText(convertView.getContext().getString(R.string.computer_backup));
                	break;
                case RootFolderTypeFiles: 
                	holder.title.setText(convertView.getContext().getString(R.string.my_files));
                	break;
                case RootFolderTypeCommon: 
                	holder.title.setText(convertView.getContext().getString(R.string.common));
                	break;
				default:
					break;
            }
           
        } else if (object instanceof ElrovelMenuItem) {
            ElrovelMenuItem m = (ElrovelMenuItem) object;

            holder.icon.setImageResource(m.getResIconId());
            holder.title.setText(m.getTitle());
        }
        // Set for every non-footer position, even when the object is neither a RootFolder nor an
        // ElrovelMenuItem and nothing else was bound.
        holder.object = object;

        return convertView;
    }

}
