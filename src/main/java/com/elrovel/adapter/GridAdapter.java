package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.DpToPixelsUtils;
import com.elrovel.utils.ErrorImageLoadingListener;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.List;

/**
 * Grid over a flat list of resource items, the ungrouped sibling of SectionedGridAdapter. Images
 * show a server thumbnail, other items their type icon, and a tick marks the selected ones. Share
 * items are shown by the file they share.
 */
public class GridAdapter extends BaseAdapter {

    public class ViewHolder {
        ImageView image;
        ImageView tick;
        ImageView shareIcon;
        TextView filename;
        ResourceItem item;

        public ResourceItem getResourceItem() {
            return item;
        }

        public void update() {
            tick.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    private Context context;
    private LayoutInflater inflater;
    private List<? extends ResourceItem> items;
    private MediaImageLoader imageLoader;

    public GridAdapter(Context context, List<? extends ResourceItem> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.imageLoader = MediaImageLoader.getInstance();
    }

    public GridAdapter(Context context, List<? extends ResourceItem> items, String path) {
        this(context, items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ResourceItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        ResourceItem item = items.get(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.file_grid_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.media_grid_image);
            holder.filename = (TextView) convertView.findViewById(R.id.media_grid_item_filename);
            holder.tick = (ImageView) convertView.findViewById(R.id.tick);
            holder.shareIcon = (ImageView) convertView.findViewById(R.id.share_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.item = item;

        int icon = Utils.getDrawableResForFile(context, Utils.isResourceItemFolder(item) ? "folder" : item.getName());
        if (Utils.isResourceItemImage(item) && Settings.isUserAuthorized(context)) {
            int size = DpToPixelsUtils.convertToPix(context, 75);
            String id = item instanceof ShareResourceItem ? ((ShareResourceItem) item).getItemId() : item.getId();
            String url = ServerUrls.getImageDownloadUrl(context, id, size, size, 0);
            // The tag holds the URL bound to this view, so rebinding the same picture does not
            // restart its load.
            if (holder.image.getTag() == null || !holder.image.getTag().equals(url)) {
                holder.image.setTag(url);
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showStubImage(icon).cacheInMemory()
                        .resetViewBeforeLoading()
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .delayBeforeLoading(0)
                        .build();
                ErrorImageLoadingListener listener = new ErrorImageLoadingListener();
                listener.init(imageLoader, null, null);
                imageLoader.displayImage(url, holder.image, options, listener);
            }
        } else {
            // A recycled view may still have a picture load in flight; cancelling it keeps a late
            // bitmap from replacing this icon.
            imageLoader.cancelDisplayTask(holder.image);
            holder.image.setImageResource(icon);
            holder.image.setTag(null);
        }

        holder.filename.setText(item.getName());
        holder.shareIcon.setVisibility(item.isShared() ? View.VISIBLE : View.GONE);
        holder.update();
        return convertView;
    }
}
