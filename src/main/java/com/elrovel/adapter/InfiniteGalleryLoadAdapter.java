/*
 * Feeds a Gallery that appears endless: it reports Integer.MAX_VALUE items and maps each position
 * back onto the real list by modulo. An item whose path is the fallback marker shows the default
 * thumbnail. Any other item downloads a fixed-size server image through the start page loader,
 * with retries on failure. loadAllImages prefetches every item and counts successful downloads,
 * removing items that never load, and the OnLoadAllImages listener fires once the count matches
 * the remaining downloadable items. setImages and cancel stop the loader and reset that count, so
 * a new batch is counted from zero.
 */
package com.elrovel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elrovel.config.ServerUrls;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.DpToPixelsUtils;
import com.elrovel.utils.StartPageGalleryLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InfiniteGalleryLoadAdapter extends BaseAdapter {

    public static final String FALLBACK_IMAGE = "fallback";

    /**
     * Cell size in dp, converted once to pixels by setImageDimensions; the pixel values are also
     * the size requested from the server.
     */
    public static final int G_ITEM_WIDTH = 120;//in dp
    public static final int G_ITEM_HEIGHT = 120;//in dp

    private StartPageGalleryLoader imageLoader;
    private DisplayImageOptions imageLoaderOptions;

    private List<PathResourceItem> resourceItems;
    private Context mContext;

    private int imageWidth;
    private int imageHeight;

    /**
     * Counts delivered bitmaps, each item once however many views load it (loadedIds). When it
     * equals the number of non-fallback items, the listener fires. cancel resets it.
     */
    private int imagesWasLoaded = 0;
    private final Set<String> loadedIds = new HashSet<>();

    public interface OnLoadAllImages {
        public void onAllImagesWasLoaded();
    }

    private OnLoadAllImages listener;

    public InfiniteGalleryLoadAdapter(Context context, final List<PathResourceItem> items) {
        mContext = context;
        resourceItems = items;
        setImageDimensions();

        imageLoader = StartPageGalleryLoader.getInstance();
        imageLoaderOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.gallery_default_thumbnail)
                .cacheInMemory()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .delayBeforeLoading(0)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    /**
     * The held list is cleared and refilled in place, so the list passed to the constructor
     * changes too. cancel runs first so downloads and counts from the previous batch do not carry
     * into this one.
     */
    public void setImages(List<PathResourceItem> items, OnLoadAllImages onLoad) {
        cancel();
        resourceItems.clear();
        resourceItems.addAll(items);
        loadAllImages(onLoad);
    }

    public int getRealCount() {
        return resourceItems.size();
    }

    /**
     * Counts the items that need a download. This is the target the loaded count is compared
     * against, and it shrinks when failed items are removed from the list.
     */
    public int getRealCountHttpImages() {
        if(resourceItems == null)
            return 0;
        int count = 0;

        for(PathResourceItem item: resourceItems) {
            if (!item.getPath().equals(FALLBACK_IMAGE))
                count++;
        }

        return count;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE lets the gallery scroll without end; getView wraps positions, so with
        // 3 items position 7 shows item 1.
        return Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Calls getView once per real item with no parent only to start the downloads. The returned
     * views are discarded, and completion is reported through the listener, at once when no item
     * needs a download.
     */
    public void loadAllImages(OnLoadAllImages onLoad) {
        listener = onLoad;
        for (int i = 0; i < resourceItems.size(); i++) {
            getView(i, null, null);
        }
        if (listener != null && getRealCountHttpImages() == 0) {
            listener.onAllImagesWasLoaded();
        }
    }

    private ImageView getImageView() {
        setImageDimensions();
        ImageView view = new ImageView(mContext);
        view.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
        view.setScaleType(ScaleType.FIT_XY);
        view.setAdjustViewBounds(true);
        return view;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parentView) {


        final ImageView imageView;
        // With no items there is nothing to wrap to, and the modulo below would divide by zero, so
        // an empty view is returned.
        if (resourceItems.size() == 0) {
            imageView = getImageView();
            return imageView;
        }

        int realPosition;
        try {
            realPosition = position % resourceItems.size();
        } catch (OutOfMemoryError e) {
            Log.e("InfiniteGalleryCachedAdapter", "Out of memory decoding image.Using empty view.", e);
            imageView = getImageView();
            return imageView;
        }

        imageView = getImageView();
        final PathResourceItem item = resourceItems.get(realPosition);
        String imageUrl;
        // Fallback items show the bundled thumbnail and never count toward completion.
        if (item.getPath().equals(FALLBACK_IMAGE)) {
            imageView.setImageResource(R.drawable.gallery_default_thumbnail);
        } else {
            // Without a signed-in user no download starts, and the item is never counted as
            // loaded.
            if (Settings.isUserAuthorized(mContext)) {
                imageUrl = ServerUrls.getImageDownloadUrl(mContext, item.getId(), imageWidth, imageHeight, 0);
                // The id stored in the tag is how the failure handlers find which item to remove.
                imageView.setTag(item.getId());
                imageLoader.displayImage(imageUrl, imageView, imageLoaderOptions, new SimpleImageLoadingListener() {
                    // retryCount starts at 1 and is compared with > RETRY_LIMIT, so a failing
                    // image is requested again three times, four attempts in all, before the item
                    // is dropped.
                    int RETRY_LIMIT = 3;
                    int retryCount = 1;

                    @Override
                    public void onLoadingFailed(String imageUri, View view, DisplayImageOptions options, FailReason failReason) {
                        if (retryCount > RETRY_LIMIT) {
                            // After the last retry the item is removed from the list, which lowers
                            // getRealCountHttpImages, and the listener fires if all the others
                            // have loaded. For example, with three downloadable items of which two
                            // loaded, removing the third makes the target 2, which matches
                            // imagesWasLoaded.
                            for (ResourceItem res : resourceItems) {
                                if (view.getTag() != null && view.getTag() instanceof String
                                        && res.getId() != null
                                        && res.getId().equals(view.getTag())) {
                                    resourceItems.remove(res);
                                    break;
                                }
                            }
                            if (listener != null && imagesWasLoaded == getRealCountHttpImages()) {
                                listener.onAllImagesWasLoaded();
                            }
                            return;
                        }
                        imageLoader.displayImage(imageUri, imageView, imageLoaderOptions, this);
                        retryCount++;
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, DisplayImageOptions options, Bitmap loadedBitmap) {
                        // A null bitmap is handled like a final failure: the item is dropped and
                        // completion is checked again.
                        if (loadedBitmap == null) {
                            for (ResourceItem res : resourceItems) {
                                if (view.getTag() != null && view.getTag() instanceof String
                                        && res.getId() != null
                                        && res.getId().equals(view.getTag())) {
                                    resourceItems.remove(res);
                                    break;
                                }
                            }
                            if (listener != null && imagesWasLoaded == getRealCountHttpImages()) {
                                listener.onAllImagesWasLoaded();
                            }
                            return;
                        }
                        imageView.setImageBitmap(loadedBitmap);
                        imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageHeight));
                        imageView.setScaleType(ScaleType.FIT_XY);
                        // Later deliveries of an id that was already counted still show their
                        // bitmap but return before the count changes.
                        if (!loadedIds.add(item.getId())) {
                            return;
                        }
                        imagesWasLoaded++;
                        if (listener != null && imagesWasLoaded == getRealCountHttpImages()) {
                            listener.onAllImagesWasLoaded();
                        }
                    }
                });
            }
        }

        return imageView;
    }

    private void setImageDimensions() {
        // Computed once; zero means not yet converted, so later calls reuse the pixel sizes.
        if (imageWidth == 0 || imageHeight == 0) {
            imageWidth = DpToPixelsUtils.convertToPix(mContext, G_ITEM_WIDTH);
            imageHeight = DpToPixelsUtils.convertToPix(mContext, G_ITEM_HEIGHT);
        }
    }

    public void cancel() {
        // Clearing both the count and the seen ids lets the next batch count from zero.
        imagesWasLoaded = 0;
        loadedIds.clear();
        if (imageLoader != null) {
            imageLoader.stop();
        }
    }
}
