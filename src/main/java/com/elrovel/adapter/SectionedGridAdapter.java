/*
 * Presents ResourceItem lists grouped in a SparseArray as one flat run of grid positions with
 * section headers, walking the sections in the array's ascending key order. Each cell shows the
 * file name, a tick for selected items and a shared badge. When the user is authorized, images
 * load as thumbnails through MediaImageLoader; everything else shows an icon chosen from the file
 * name. Header ids and header text both come from the item's type. removeItem edits the shared
 * lists in place and does not call notifyDataSetChanged itself.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.ServerUrls;
import com.elrovel.customview.GridNiceHeadersSimpleAdapter;
import com.elrovel.dev.R;
import com.elrovel.model.OrderedResourceFilter;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.DpToPixelsUtils;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.List;

public class SectionedGridAdapter extends BaseAdapter implements GridNiceHeadersSimpleAdapter {

    /**
     * Header views are reused through this holder, the same way cells are reused through
     * ViewHolder.
     */
    protected class HeaderViewHolder {
        public TextView textView;
        public View separator;
    }

    /**
     * Cell views found once at inflation, plus the item last bound; getView sets item before
     * calling update or updateStatusView.
     */
    public class ViewHolder {
        ImageView image;
        ImageView tick;
        ResourceItem item;
        ImageView shareIcon;
        TextView filename;

        public ResourceItem getResourceItem() {
            return item;
        }

        /**
         * item must be non-null here, because unlike updateStatusView this method does not check
         * it.
         */
        public void update() {
            if (item.isSelected()) {
                tick.setVisibility(View.VISIBLE);
            } else {
                tick.setVisibility(View.GONE);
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
     * Each key is an ordered type as produced by OrderedResourceFilter.getOrderedType, and each
     * value list must be non-null because getCount and getItem call size() on it without a check.
     */
    private SparseArray<List<ResourceItem>> map;
    private LayoutInflater inflater;
    private Context context;
    private MediaImageLoader imageLoader;
    private String path;

    public SectionedGridAdapter(Context context, SparseArray<List<ResourceItem>> map, String path) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.map = map;
        this.path = path;
        this.imageLoader = MediaImageLoader.getInstance();
    }

    @Override
    public int getCount() {
        if (map == null) {
            return 0;
        }
        int total = 0;
        for (int i = 0; i < map.size(); i++) {
            // Example: sections of 3 and 2 items give 5 positions; empty sections add nothing.
            total += map.get(map.keyAt(i)).size();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        // Position is expected to be non-negative, and map non-null. Each pass subtracts a
        // section's size until the position falls inside one. Example: with sections of 3 and 2
        // items, position 4 leaves 1 after the first section and returns index 1 of the second;
        // position 5 runs past both and returns null.
        int section = 0;
        while (section < map.size()) {
            int size = map.get(map.keyAt(section)).size();

            int offset = position - size;
            if (offset < 0) {
                return map.get(map.keyAt(section)).get(position);
            }
            position = offset;
            ++section;
        }
        return null;
    }

    /**
     * Removes an item from the adapter's dataset.
     * @param item the item to remove
     */
    public void removeItem(ResourceItem item) {
        if (map == null || map.size() <= 0) {
            return;
        }
        
        // The item's list is found by its ordered type, so this works only if the map was filled
        // under the same keys. remove relies on the list's equality check, and an unknown type or
        // absent key does nothing.
        int orderedType =  OrderedResourceFilter.getOrderedType(item.getType());
        List<ResourceItem> resources = map.get(orderedType);
        if (resources != null) {
            resources.remove(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Positions past the last section give a null item, and this method then returns null
        // instead of a view.
        final ResourceItem resourceItem = (ResourceItem) getItem(position);
        if (resourceItem == null) {
            return null;
        }

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_grid_item, null);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.media_grid_image);
            holder.filename = (TextView) convertView.findViewById(R.id.media_grid_item_filename);
            holder.tick = (ImageView) convertView.findViewById(R.id.tick);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.item = resourceItem;

        // type 2: pictures; without a signed-in user a picture shows its icon too
        if (resourceItem.getType() != ResourceFilter.IMAGE || !Settings.isUserAuthorized(context)) {
            // Cancelling first stops a thumbnail still loading for this recycled ImageView's
            // previous item from later covering the icon. Clearing the tag makes the next image
            // bound to this view start a fresh load.
            imageLoader.cancelDisplayTask(holder.image);
            holder.image.setImageDrawable(getDrawable(resourceItem));
            holder.image.setTag(null);
        }

        // The stub image is the file-type icon shown while loading. RGB_565 uses 2 bytes per pixel
        // rather than the 4 of ARGB_8888, at the cost of alpha.
        if (resourceItem.getType() == ResourceFilter.IMAGE) {
            // Load the image asynchronously
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showStubImage(Utils.getDrawableResForFile(context, resourceItem.getName())).cacheInMemory()
                    .resetViewBeforeLoading()
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .delayBeforeLoading(0)
                    .build();

            ElrovelApplication application = ElrovelApplication.getApplication();
            if (Settings.isUserAuthorized(context)) {
                // Asks for a square thumbnail of 75 dp per side, converted to pixels for the
                // device.
                String url = ServerUrls.getImageDownloadUrl(context, resourceItem.getId(),
                        DpToPixelsUtils.convertToPix(application, 75),
                        DpToPixelsUtils.convertToPix(application, 75), 0);

                // check if the tag is the same
                if (holder.image.getTag() == null || !holder.image.getTag().equals(url)) {
                    // The tag holds the URL that is displayed or still loading, so rebinding the
                    // same image does not start a second request.
                    holder.image.setTag(url);
                    ErrorImageLoadingListener imageLoadingListener = new ErrorImageLoadingListener();
                    imageLoadingListener.init(imageLoader, null, null);
                    imageLoader.displayImage(url, holder.image, options, imageLoadingListener);
                }
            }
        }

        holder.filename.setText(resourceItem.getName());

        // Selection and shared state are refreshed on every bind, because a recycled cell still
        // shows the previous item's tick and badge.
        holder.update();
        holder.updateStatusView();

        return convertView;
    }

    /**
     * Folders use the icon looked up for the name "folder", and files use the icon looked up by
     * their own name. A file with a null name yields null, which leaves the ImageView empty.
     */
    private Drawable getDrawable(ResourceItem resourceItem) {
        // type 1: folders
        if (resourceItem.getType() == ResourceFilter.FOLDER) {
            return Utils.getDrawableForFile(context, "folder");
        } else if (resourceItem.getName() != null) {
            return Utils.getDrawableForFile(context, resourceItem.getName());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public long getHeaderId(int position) {
        // Adjacent positions with the same type share one header; -1 is returned for positions
        // that have no item.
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
            // Inflating against parent without attaching lets the header keep the layout
            // parameters from its root element.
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
