/*
 * Presents ResourceItem lists grouped in a SparseArray as one flat list with sticky section
 * headers, walking the sections in ascending key order. Each row shows a name, a file-type icon or
 * image thumbnail, a size and date line, a shared badge and a checkbox that mirrors the item's
 * selected flag. Checking or unchecking the box writes the new state to the item and reports it to
 * an OnResourceItemSelected listener held through a WeakReference. Header ids and header text come
 * from the item's type, and removeItem edits the shared lists in place without calling
 * notifyDataSetChanged.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.emilsjolander.components.stickylistheaders.StickyListHeadersAdapter;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.model.OrderedResourceFilter;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.List;

public class SectionedListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    protected class HeaderViewHolder {
        public TextView textView;
        public View separator;
    }

    /**
     * Row views found once at inflation, plus the item last bound, which the checkbox listener
     * reads at the moment the box changes.
     */
    public class ViewHolder {
        ImageView icon;
        TextView title;
        TextView description;
        ResourceItem item;
        CheckBox checkBox;
        ImageView shareIcon;

        public ResourceItem getResourceItem() {
            return item;
        }

        public void update() {
            if (item.isSelected()) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }

        /**
         * Shows the share badge only for shared items, and does nothing when no item has been
         * bound.
         */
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
     * Keyed by ordered type from OrderedResourceFilter.getOrderedType, and every value list must
     * be non-null because getCount and getItem call size() on it.
     */
    private SparseArray<List<ResourceItem>> map;
    private LayoutInflater inflater;
    private Context context;
    private MediaImageLoader imageLoader;
    /**
     * Read once from the application config, so the application must already be set up when this
     * adapter is built.
     */
    private DateFormat dateFormatter;
    private String path;
    /**
     * A WeakReference means the adapter does not keep the listener alive; once the listener has
     * been collected, the field is set to null on the next checkbox change.
     */
    private WeakReference<ListAdapter.OnResourceItemSelected> listener;

    public SectionedListAdapter(Context context, SparseArray<List<ResourceItem>> map, String path,
            ListAdapter.OnResourceItemSelected onResourceItemSelected) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.map = map;
        this.path = path;
        this.imageLoader = MediaImageLoader.getInstance();
        this.listener = new WeakReference<ListAdapter.OnResourceItemSelected>(onResourceItemSelected);

        this.dateFormatter = ElrovelApplication.getApplication().getConfig().getDateFormat();
    }

    @Override
    public int getCount() {
        // A null map counts as empty; getItem and removeItem rely on their own checks.
        if (map == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < map.size(); i++) {
            total += map.get(map.keyAt(i)).size();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Negative positions give null before the section walk starts.
        if (position < 0) {
            return null;
        }

        // Each pass subtracts a section's size until the position falls inside one. Example: with
        // sections of 2 and 4 items, position 3 leaves 1 after the first section and returns index
        // 1 of the second; position 6 runs past both and returns null.
        int section = 0;
        while (section < map.size()) {
            int size = map.get(map.keyAt(section)).size();

            int offset = position - size;
            if (offset < 0) {
                if (map.get(map.keyAt(section)).size() <= position) {
                    return null;
                }
                return map.get(map.keyAt(section)).get(position);
            }
            position = offset;
            ++section;
        }
        return null;
    }

    public void removeItem(ResourceItem item) {

        if (map == null || map.size() <= 0) {
            return;
        }

        // The item's list is found by its ordered type, so this works only if the map was filled
        // under the same keys; remove relies on the list's equality check.
        int orderedType = OrderedResourceFilter.getOrderedType(item.getType());

        List<ResourceItem> resources = map.get(orderedType);
        if (resources != null) {
            resources.remove(item);
        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Positions with no item make getView return null instead of a view.
        final ResourceItem resourceItem = (ResourceItem) getItem(position);
        if (resourceItem == null) {
            return null;
        }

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

        holder.item = resourceItem;

        int type = resourceItem.getType();

        holder.title.setText(resourceItem.getName());

        // type 2: pictures; without a signed-in user a picture shows its icon too
        if (type != ResourceFilter.IMAGE || !Settings.isUserAuthorized(context)) {
            // Cancelling first stops a thumbnail still loading for this recycled ImageView's
            // previous item from later covering the icon.
            imageLoader.cancelDisplayTask(holder.icon);
            holder.icon.setImageDrawable(getDrawable(resourceItem));
        }

        if (type == ResourceFilter.IMAGE) {

            // Load the image asynchronously
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(Utils.getDrawableResForFile(context, resourceItem.getName())).cacheInMemory()
                    .resetViewBeforeLoading()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(0)
                    .build();

            if (Settings.isUserAuthorized(context)) {
                // The thumbnail is requested at the list_item_size dimension in pixels for both
                // width and height.
                String url = ServerUrls.getImageDownloadUrl(context, resourceItem.getId(),
                        context.getResources().getDimensionPixelSize(R.dimen.list_item_size),
                        context.getResources().getDimensionPixelSize(R.dimen.list_item_size), 0);
                // check if the tag is the same
                if (holder.icon.getTag() == null || !holder.icon.getTag().equals(url)) {
                    // The tag holds the URL that is shown or still loading, so rebinding the same
                    // image skips a second request.
                    holder.icon.setTag(url);
                    ErrorImageLoadingListener imageLoadingListener = new ErrorImageLoadingListener();
                    imageLoadingListener.init(imageLoader, null, null);
                    imageLoader.displayImage(url, holder.icon, options, imageLoadingListener);
                }
            } else
                holder.icon.setTag(null);
        } else {
            // Clearing the tag for non-image rows makes a later image bound to this recycled view
            // always start its own load.
            holder.icon.setTag(null);
        }

        // Without a modified date the whole description line is hidden. Otherwise, a size string S
        // and a date D give "S - D", and folders show only D.
        if (resourceItem.getModified() != null) {
            String size = Utils.getSizeString(resourceItem.getSize());
            String date = this.dateFormatter.format(resourceItem.getModified());

            // if its a folder, hide the size string
            if (resourceItem.getType() == ResourceFilter.FOLDER) {
                holder.description.setText(date);
            } else {
                holder.description.setText(size + " - " + date);
            }
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // The listener is dropped before the checkbox is synced. Otherwise, setChecked would fire
        // the listener from an earlier bind, which writes to this holder's item and reports that
        // earlier bind's item.
        holder.checkBox.setOnCheckedChangeListener(null);

        updateItem(holder);

        final ViewHolder finalHolder = holder;
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new state is written through the holder, and the listener is then told about
                // the item captured for this bind.
                finalHolder.item.setSelected(isChecked);
                if (listener != null) {
                    ListAdapter.OnResourceItemSelected l = listener.get();
                    if (l != null) {
                        l.onResourceItemChangeSelectedState(resourceItem);
                    } else {
                        listener = null;
                    }
                }
            }
        });

        holder.updateStatusView();

        return convertView;
    }

    private Drawable getDrawable(ResourceItem resourceItem) {
        // type 1: folders
        if (resourceItem.getType() == ResourceFilter.FOLDER) {
            return Utils.getDrawableForFile(context, "folder");
        } else if (resourceItem.getName() != null) {
            return Utils.getDrawableForFile(context, resourceItem.getName());
        }
        return null;
    }

    /**
     * Brings the checkbox in line with the item's selected flag, calling setChecked only when the
     * two differ. Items marked alreadyUploaded are skipped, so their checkbox keeps the state of
     * the recycled view.
     */
    private void updateItem(ViewHolder holder) {

        if (holder.item.alreadyUploaded) {
            return;
        }

        if (holder.item.isSelected() && !holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(true);
        } else if (!holder.item.isSelected() && holder.checkBox.isChecked()) {
            holder.checkBox.setChecked(false);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent positions with the same type share one sticky header; -1 is returned for
        // positions that have no item.
        Object obj = getItem(position);
        if (obj != null) {
            return ((ResourceItem) obj).getType();
        }

        return -1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            // Inflating against parent without attaching keeps the layout parameters from the
            // header's root element.
            convertView = inflater.inflate(R.layout.section_header, parent, false);
            holder = new HeaderViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            holder.separator = convertView.findViewById(R.id.separator_1);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ResourceItem resourceItem = (ResourceItem) getItem(position);
        if (resourceItem != null) {
            // A type outside these five cases keeps whatever text the recycled header last showed.
            switch (resourceItem.getType()) {
                case ResourceFilter.ALL:
                    holder.textView.setText(context.getText(R.string.files));
                    break;
                case ResourceFilter.FOLDER:
                    holder.textView.setText(context.getText(R.string.folders));
                    break;
                case ResourceFilter.IMAGE:
                    holder.textView.setText(context.getText(R.string.images));
                    break;
                case ResourceFilter.DOCUMENT:
                    holder.textView.setText(context.getText(R.string.documents));
                    break;
                case ResourceFilter.VIDEO:
                    holder.textView.setText(context.getText(R.string.video));
                    break;
            }
        }

        // A position with no item gives an empty header, with both its text and its separator
        // hidden.
        if (resourceItem == null) {
            holder.textView.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            holder.separator.setVisibility(View.VISIBLE);
        }

        return convertView;
    }
}
