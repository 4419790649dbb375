/*
 * Shows a list of resource items as zoomable pages in a ViewPager, one page per item.
 * instantiateItem inflates each page on demand, adds it to the pager and calls loadImage.
 * loadImage picks a source, a local file for offline items or a server download URL for others,
 * and hands it to the shared ImageLoader while a progress bar is shown. destroyItem cancels any
 * pending load and disposes the zoom view before removing the page. Session-invalid callbacks from
 * the loading listener are only logged.
 */
package com.elrovel.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.customview.imageviewzoom.ImageViewTouch;
import com.elrovel.dev.R;
import com.elrovel.model.OfflineItem;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ShareResourceItem;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ErrorImageLoadingListener;

import java.util.List;

public class ImageViewerPagerAdapter extends PagerAdapter implements ErrorImageLoadingListener.InvalidSessionListener {

    private List<? extends ResourceItem> items;
    private String path;

    private ImageLoader imageLoader;
    private DisplayImageOptions imageLoaderOptions;
    private ActionBar actionBar;
    private Activity activity;

    //Create pager with all items
    public ImageViewerPagerAdapter(Activity activity, final List<? extends ResourceItem> items, final String path) {
        this.path = path;
        this.items = items;
        this.activity = activity;
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        imageLoader = ImageLoader.getInstance();
        // Shared by every page: bitmaps are subsampled by an integer factor, stored as RGB_565,
        // cached in memory and faded in over 300 ms. The view is reset before each load so a
        // reused view does not show the previous image.
        imageLoaderOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .resetViewBeforeLoading()
                .cacheInMemory()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .delayBeforeLoading(0)
                .build();
    }

    public View getView(int position) {
        // Inflated with no parent because instantiateItem attaches it to the pager. The root view
        // is tagged with the item's id, so a page can be matched back to its item.
        View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.imageviewer_pager_item, null);
        ImageViewTouch imageViewTouch = (ImageViewTouch) view.findViewById(R.id.image);
        imageViewTouch.setTag(actionBar);
        view.setTag(items.get(position).getId());
        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // instantiateItem returns the page view itself as the key, so an identity comparison is
        // enough.
        return view == obj;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view = getView(position);
        ((ViewPager) collection).addView(view, 0);
        loadImage(view, position);
        return view;
    }

    @SuppressLint("DefaultLocale")
    public void loadImage(View view, int position) {
        ResourceItem item = items.get(position);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.loadingIndicator);
        ImageViewTouch imageViewTouch = (ImageViewTouch) view.findViewById(R.id.image);
        imageLoader.cancelDisplayTask(imageViewTouch);

        ErrorImageLoadingListener loadingListener = new ErrorImageLoadingListener();
        loadingListener.init(imageLoader, progressBar, this);
        ElrovelApplication application = (ElrovelApplication) activity.getApplication();
        String imageUrl = null;
        if (item instanceof OfflineItem) {
            // The extension is the text after the last dot, lowercased, and the local file is
            // named by the item id plus that extension. For example, id 42 with name Photo.JPG
            // gives 42.jpg under the user's offline folder. A name with no dot yields the whole
            // name as the extension.
            String[] stringFilePartsSplit = item.getName().split("\\.");
            String fileExtension = stringFilePartsSplit[stringFilePartsSplit.length - 1].toLowerCase();
            String fileName = item.getId() + "." + fileExtension;
            imageUrl = "file://" + application.getOfflinePathForUser() + "/" + fileName;
        } else {
            // The else belongs to the inner if, so no URL is built when the user is not signed in;
            // imageUrl then stays null and nothing is loaded. Shared items are fetched by
            // getItemId rather than getId, at 1280 by 1024.
            if (Settings.isUserAuthorized(view.getContext()))
                if (item instanceof ShareResourceItem) {
                    imageUrl = ServerUrls.getImageDownloadUrl(view.getContext(), ((ShareResourceItem) item).getItemId(), 1280, 1024, 0);
                } else
                    imageUrl = ServerUrls.getImageDownloadUrl(view.getContext(), item.getId(), 1280, 1024, 0);
        }
        if (imageUrl != null) {
            if(Config.NEED_LOG)
                Log.d(getClass().getName(), "downloadUrl:" + imageUrl);
            imageLoader.cancelDisplayTask(imageViewTouch);
            // The progress bar becomes visible only when a load is actually started.
            progressBar.setVisibility(View.VISIBLE);
            imageLoader.displayImage(imageUrl, imageViewTouch, imageLoaderOptions, loadingListener);
        }
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        View v = (View) view;
        ImageViewTouch imageViewTouch = (ImageViewTouch) v.findViewById(R.id.image);
        if (imageViewTouch != null) {
            // Cancelling before dispose keeps a late bitmap from being delivered to a disposed
            // view.
            imageLoader.cancelDisplayTask(imageViewTouch);
            imageViewTouch.dispose();

        }
        ((ViewPager) collection).removeView((View) view);
        if(Config.NEED_LOG)
            Log.d(getClass().getName(), "destroy item, position:" + position);
    }

    @Override
    public void onSessionInvalid() {
        if(Config.NEED_LOG)
            Log.d(getClass().getName(), "onSessionInvalid");
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // changes to the item list always show.
        return POSITION_NONE;
    }
}
