/*
 * Drives a start page that shows up to 15 recent images in a scrolling gallery, the single most
 * recent document, and a grid of root folders and menu entries that switch the action bar
 * navigation. onActivityCreated loads cached recents from the ORMLite table, binds the views and
 * renders them. Each onResume calls fetchRecent, which registers this fragment as a weak listener
 * and starts two requests, storing their ids. onServiceResult matches results by those ids and
 * clears them, unsubscribes once both are done, and schedules updateRecent to fetch again after 60
 * seconds. onDestroy cancels any requests still running and all pending callbacks.
 */
package com.elrovel.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.elrovel.activity.MainPageActivity;
import com.elrovel.adapter.ElrovelMenuGridAdapter;
import com.elrovel.adapter.ElrovelMenuItem;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.config.ServerUrls;
import com.elrovel.customview.GalleryCloneableView;
import com.elrovel.customview.HeavyGridView;
import com.elrovel.customview.PSInfiniteScrollView;
import com.elrovel.customview.UploadingLayoutController;
import com.elrovel.dev.R;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.RecentResourceItem;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.RootFolder;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.StartPageGalleryLoader;
import com.elrovel.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElrovelFragment extends Fragment implements
		OnServiceResultListener {

	/**
	 * Path given to placeholder items that setGalleryImages appends to the image list; slots
	 * holding such an item show the default thumbnail and start no download.
	 */
	public final static String FALLBACK_IMAGE = "fallback";
	/**
	 * Sets the number of gallery slots created in initViews, the item count of the recent images
	 * request and the cache query limit. It is a long so it can go straight into ORMLite's limit,
	 * and is cast to int elsewhere.
	 */
	private static final long COUNT_RECENT_IMAGES = 15;

	private TextView recentMediaTextView;
	private TextView recentDocumentTitleTextView;
	private TextView recentDocumentDateTextView;
	private TextView recentMediaHintTextView;
	private TextView recentDocumentTextView;
	private PSInfiniteScrollView gallery;
	
	private TextView recentDocumentHintTextView;
	private ProgressBar loadingIndicator;
	private UploadingLayoutController uploadingLayout;
	
	private RelativeLayout recentDocumentsSubLayout;

	private ImageView recentDocumentIcon;
	/**
	 * Recent images, first read from the cache and later replaced by server results; null or an
	 * empty item list means the hint is shown instead of the gallery.
	 */
	private PathResourcesContent resourcesMedia;
	/**
	 * Recent documents; only the first item is ever displayed.
	 */
	private PathResourcesContent resourcesDocs;
	
	private StartPageGalleryLoader imageLoader;
	private DisplayImageOptions imageLoaderOptions;
	private HeavyGridView menuGridView;

	// Update recents every 60 seconds.
	private final int UPDATE_RECENT_DELAY = 60000;
	/**
	 * -1 means no request is in flight. fetchRecent starts a request only when its id is -1, so
	 * repeated onResume and timer calls never run two of the same kind at once, and
	 * onServiceResult routes results by comparing against these ids.
	 */
	private long recentMediaRequestId = -1L;
	private long recentDocumentsRequestId = -1L;
	/**
	 * Created during field initialisation on the main thread, so updateRecent runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler();
	/**
	 * Number of successful downloads in the current setGalleryImages pass; the listeners compare
	 * it with the image list size to decide when to call onAllImagesWasLoaded.
	 */
	private int imagesWasLoaded = 0;
	/**
	 * Ids of gallery images that have been requested or loaded; setGalleryImages checks it before
	 * downloading again, and failures remove their id.
	 */
	private ArrayList<String> loadedGalleryImages = new ArrayList<String>();

	private Logger LOG = LoggerFactory.getLogger(getClass());

	/**
	 * Builds the display options once: a stub thumbnail while loading, an in-memory cache, exact
	 * stretching to the view and no delay. setHasOptionsMenu makes the framework call
	 * onCreateOptionsMenu, where the search action is removed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onCreate");
		super.onCreate(savedInstanceState);
		imageLoader = StartPageGalleryLoader.getInstance();
		imageLoaderOptions = new DisplayImageOptions.Builder().showStubImage(
				R.drawable.gallery_default_thumbnail).cacheInMemory()
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.delayBeforeLoading(
						0)
				.displayer(new SimpleBitmapDisplayer()).build();
		setHasOptionsMenu(true);
	}

	/**
	 * Removes the listener first so no result reaches a destroyed fragment, stops the image loader
	 * and cancels both requests if still running. Resetting the ids and removing every handler
	 * callback ends the 60-second refresh loop started by onServiceResult.
	 */
	@Override
	public void onDestroy() {
		if (Config.NEED_LOG){
			Log.d(getClass().getName(), "onDestroy,");
			LOG.trace("onDestroy");
		}
		unsubscribe();
		imageLoader.stop();
		if (recentMediaRequestId != -1L)
			ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentMediaRequestId);
		if (recentDocumentsRequestId != -1L)
			ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentDocumentsRequestId);
		recentMediaRequestId = -1L;
		recentDocumentsRequestId = -1L;
		if (handler!=null)
			handler.removeCallbacksAndMessages(null);
		super.onDestroy();		
	}

	/**
	 * Only inflates the ScrollView root; widgets are bound later in onActivityCreated, and again
	 * after a configuration change, through initViews.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onCreateView");
		/*
		 * Shouldn't onCreateView() get called only once in the
		 * FragmentPagerSupportActivity lifetime (given that the low memory
		 * conditions are absent)?
		 */

		ScrollView view = (ScrollView) inflater.inflate(R.layout.elrovel_fragment, container,
				false);
		return view;
	}

	/**
	 * Binds every widget field from the given root and sets up listeners. It is called both with
	 * the fragment view and with the layout inflated again in populateViewForOrientation, so the
	 * fields always point at the views currently shown. Gallery slots get ids 20 to 34 (i + 20 for
	 * i from 0 to 14); setGalleryImages later finds them by child index, not by id.
	 */
	private void initViews(View view){
		
		uploadingLayout = (UploadingLayoutController) view.findViewById(R.id.layout_uploading);
		gallery = (PSInfiniteScrollView) view.findViewById(R.id.infiniteGallery);
		for (int i = 0; i < COUNT_RECENT_IMAGES; i++) {
			GalleryCloneableView imageView = new GalleryCloneableView(getActivity());
			imageView.setId(i+20);
			imageView.setImageResource(R.drawable.gallery_default_thumbnail);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// A null tag marks the slot as bound to no resource id, which makes setGalleryImages
			// start a download for it.
			imageView.setTag(null);
			gallery.addItem(imageView);
		}
		
		loadingIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);		
		loadingIndicator.setVisibility(View.GONE);
		menuGridView = (HeavyGridView) view.findViewById(R.id.menu_gridview);
		// In landscape the grid width is the display width minus twice the landscape padding; for
		// example 1280 px with a 40 px padding gives 1200 px.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Point pt = Utils.getDisplaySize(getActivity());
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) menuGridView.getLayoutParams();
			lps.width = (int) (pt.x - getResources().getDimension(R.dimen.padding_for_start_page_landscape) * 2);
			menuGridView.setLayoutParams(lps);
		}
		
		recentMediaTextView = (TextView) view
				.findViewById(R.id.main_page_recent_media_textview);
		recentDocumentsSubLayout = (RelativeLayout) view
				.findViewById(R.id.relative_4);
		// Tapping the recent document area selects navigation item 3; tapping the gallery selects
		// item 2.
		recentDocumentsSubLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(3);
			}
		});
		recentDocumentTitleTextView = (TextView) recentDocumentsSubLayout
				.findViewById(R.id.recent_document_title);
		recentDocumentDateTextView = (TextView) recentDocumentsSubLayout
				.findViewById(R.id.recent_document_description);
		recentMediaHintTextView = (TextView) view
				.findViewById(R.id.main_page_recent_media_hint);
		recentDocumentIcon = (ImageView) view
				.findViewById(R.id.main_page_recent_document_icon);
		recentDocumentHintTextView = (TextView) view
				.findViewById(R.id.main_page_recent_document_hint);
		recentDocumentTextView = (TextView) view
				.findViewById(R.id.recent_document_label);
		gallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(2);
			}
		});
		// Must come after menuGridView is bound above, because initMenu sets its adapter and click
		// listener.
		initMenu();
	}
	
	/**
	 * Reads the cache first so the update methods have something to draw before any network result
	 * arrives, and calls initViews before them because they use the view fields.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		fetchDataFromCache();
		initViews(view);
		updateRecentMedia();
		updateRecentDocs();
	}

	/**
	 * Results of requests started by ResourceContentsHelper come back through onServiceResult only
	 * while this listener is registered.
	 */
	private void subscribe() {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "subscribe");
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(this);
	}

	private void unsubscribe() {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "unsubscribe");
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().removeWeakListener(this);
	}

	/**
	 * Called from onResume and from updateRecent. Each request slot whose id is -1 gets a new
	 * request: images with offset 0, 15 items, the IMAGE filter and "Created DESC" order;
	 * documents with offset 0, 1 item and the DOCUMENT filter.
	 */
	private void fetchRecent() {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "fetchRecent");
		// Subscribes whenever at least one request will be started; if both are already in flight,
		// the listener was registered by the call that started them.
		if (recentMediaRequestId == -1L || recentDocumentsRequestId == -1L)
			subscribe();
		// The loading indicator appears only when no cached images can be shown meanwhile.
		if (recentMediaRequestId == -1L) {
			if (resourcesMedia == null
					|| resourcesMedia.getResourceItems() == null
					|| resourcesMedia.getResourceItems().size() == 0)
				loadingIndicator.setVisibility(View.VISIBLE);
			recentMediaHintTextView.setVisibility(View.GONE);
			recentMediaRequestId = ResourceContentsHelper.getRecent(getActivity(),
					0, (int) COUNT_RECENT_IMAGES,
					null,ResourceFilter.IMAGE,"Created DESC");
			if (Config.NEED_LOG)
				Log.d(getClass().getName(),
						"start fetch recent media,recentMediaRequestId:"
								+ recentMediaRequestId);
		} else {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(),
						"fetch recent media already started,recentMediaRequestId:"
								+ recentMediaRequestId);
		}
		if (recentDocumentsRequestId == -1L) {
			recentDocumentsRequestId = ResourceContentsHelper.getRecent(getActivity(),
					0, 1, null ,ResourceFilter.DOCUMENT);
			if (Config.NEED_LOG)
				Log.d(getClass().getName(),
						"start fetch recent document,recentDocumentsRequestId:"
								+ recentDocumentsRequestId);
		} else {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(),
						"fetch recent document already started,recentDocumentsRequestId:"
								+ recentDocumentsRequestId);
		}
	}

	/**
	 * Clears the user's temp files, refreshes the upload bar if it is bound, starts the recent
	 * fetches and sets the application path to the search type with null.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LOG.trace("onResume");
		Utils.clearAllTempFilesForUser(getActivity());
		if (uploadingLayout!=null)
			uploadingLayout.update();
		fetchRecent();
		ElrovelApplication.getApplication().setPath(PathType.PathTypeSearch, null);
	}

	@Override
	public void onPause(){
		super.onPause();
		LOG.trace("onPause");
	}	
	
	
	/**
	 * Builds the grid only for an authorized user: each root folder from the application, then a
	 * shared entry with menu index 4 and a search entry with index -1. A click reads the item from
	 * the ViewHolder tag; root folders go to navigation item 5, the backup index or the common
	 * index by type, while menu items navigate to their index, or start a search when it is -1.
	 */
	private void initMenu() {
		ElrovelApplication application = ElrovelApplication.getApplication();
		if (Settings.isUserAuthorized(getActivity())) {
			ArrayList<Object> items = new ArrayList<Object>();
			//get rootFolders from application
			LOG.trace("ElrovelFragment initMenu getRootFolders size:"+application.getRootFolders().size());
			for (RootFolder rootFolder: application.getRootFolders()){
				items.add(rootFolder);
			}
			//generate menu footer
			String[] tabs = getResources().getStringArray(R.array.main_menu_items);
			// Uses the fifth entry of main_menu_items, so that array needs at least five entries.
			items.add(new ElrovelMenuItem(4, tabs[4],R.drawable.shared));
			
			items.add(new ElrovelMenuItem(-1, getString(R.string.search), R.drawable.search));

			ElrovelMenuGridAdapter adapterGrid = new ElrovelMenuGridAdapter(getActivity(), items);
			
			menuGridView.setAdapter(adapterGrid);
			menuGridView.setExpanded(true);
			menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View itemView,
						int position, long itemId) {
					// Views whose tag is not the adapter's ViewHolder are ignored.
					if (itemView.getTag()!=null && itemView.getTag() instanceof ElrovelMenuGridAdapter.ViewHolder){
						Object itemObject = ((ElrovelMenuGridAdapter.ViewHolder)itemView.getTag()).getObject();
						if (itemObject instanceof RootFolder) {
							RootFolder rf = (RootFolder) itemObject;
							if (rf.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeFiles))
								((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(5);
							else if (rf.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeBackup))
								((AppCompatActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(MainPageActivity.indexOfComputerBackup);
							else if (rf.getRootFolderType().equals(RootFolder.RootFolderType.RootFolderTypeCommon))
								((AppCompatActivity) getActivity()).getSupportActionBar().setSelectedNavigationItem(MainPageActivity.indexOfCommon);						
						} else if (itemObject instanceof ElrovelMenuItem) {
							ElrovelMenuItem item = (ElrovelMenuItem) itemObject;
							if (item.getMenuIndex()!=-1){
								((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(item.getMenuIndex());
							} else {
								((MainPageActivity)getActivity()).startSearch();
							}
						}
					}
				}

			});
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Drops the activity's search action on this page; the grid has its own search entry.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.removeItem(R.id.search);
	}

	

    /**
     * With images, shows the gallery and the indicator and hands the items to setGalleryImages,
     * whose final call to onAllImagesWasLoaded hides the indicator. Without images, shows the hint
     * and makes the gallery INVISIBLE, which keeps its space in the layout.
     */
    private void updateRecentMedia() {
		if (resourcesMedia != null && resourcesMedia.getResourceItems() != null
				&& resourcesMedia.getResourceItems().size() > 0) {
			loadingIndicator.setVisibility(View.VISIBLE);
			recentMediaHintTextView.setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
			setGalleryImages(resourcesMedia.getResourceItems());
		} else {
			loadingIndicator.setVisibility(View.GONE);
			if (resourcesMedia != null && resourcesMedia.getResourceItems() != null
					&& resourcesMedia.getResourceItems().size() > 0){
				recentMediaHintTextView.setVisibility(View.VISIBLE);
				recentMediaTextView.setVisibility(View.GONE);
				gallery.setVisibility(View.INVISIBLE);
			} else {
				recentMediaHintTextView.setVisibility(View.VISIBLE);
				recentMediaTextView.setVisibility(View.GONE);
				gallery.setVisibility(View.INVISIBLE);
			}
		}
    }

	/**
	 * Pads the given list in place up to 15 with fallback items, and this list is resourcesMedia's
	 * own list. For example, 4 images get 11 fallback items appended. Each slot then shows either
	 * the default thumbnail or a download of its item.
	 */
	private void setGalleryImages(final List<PathResourceItem> images) {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(),
					"setGalleryImages,images.size:" + images.size());
		imagesWasLoaded = 0;
		if (images != null && images.size() < COUNT_RECENT_IMAGES) {
			for (int i = images.size(); i < COUNT_RECENT_IMAGES; i++) {
				PathResourceItem item = new PathResourceItem();
				item.setPath(FALLBACK_IMAGE);			
				images.add(item);
			}
		}

		for (int i = 0; i < COUNT_RECENT_IMAGES; i++) {
			if (images.size() <= i) {
				break;
			}
			final PathResourceItem item = images.get(i);
			final ImageView imageView = (ImageView) gallery.getChildAt(i);
			
			if (item.getPath().equals(FALLBACK_IMAGE)) {
				imageView.setImageResource(R.drawable.gallery_default_thumbnail);
			} else if (Settings.isUserAuthorized(getActivity())){
				
				// Uses the slot's tag and loadedGalleryImages to decide whether the slot needs a
				// new download.
				if (imageView.getTag() == null || !TextUtils.equals((CharSequence)imageView.getTag(), item.getId()) || loadedGalleryImages.indexOf((CharSequence)imageView.getTag())<=0){
					// Cancels any earlier download for this view, so an older task finishing late
					// cannot overwrite the new image.
					imageLoader.cancelDisplayTask(imageView);
					// Requests a square image whose side is the gallery_item_size dimension.
					String imageUrl = ServerUrls.getImageDownloadUrl(getActivity(), item.getId(),
							(int)getResources().getDimension(R.dimen.gallery_item_size), (int)getResources().getDimension(R.dimen.gallery_item_size), 0);
	
					// The tag is set before the download so the listener callbacks can map the
					// view back to its item id.
					imageView.setTag(item.getId());
					loadedGalleryImages.add(item.getId());
					imageLoader.displayImage(imageUrl, imageView, imageLoaderOptions, new SimpleImageLoadingListener(){
						// Lives per listener and survives retries because the same listener is
						// passed again. Failures with retryCount 1, 2 and 3 retry, and the fourth
						// failure (retryCount 4) gives up, so there are at most four attempts.
						int retryCount=1;
						int RETRY_LIMIT=3;
						@Override
						public void onLoadingFailed(String imageUri, View view,DisplayImageOptions options, FailReason failReason) {
							if (view.getTag() != null
									&& view.getTag() instanceof String)
								loadedGalleryImages.remove((String) view.getTag());							
							// When giving up, the item is removed from the list, so the number of
							// loads needed for completion drops by one before it is checked.
							if (retryCount > RETRY_LIMIT) {
								for (ResourceItem newItem : images) {
									if (view.getTag() != null
											&& view.getTag() instanceof String
											&& newItem.getId() != null
											&& newItem.getId().equals((String) view.getTag())) {
										images.remove(newItem);
										break;
									}
								}
								if (imagesWasLoaded == images.size()) {
									onAllImagesWasLoaded();
								}
							} else {
								imageLoader.displayImage(imageUri, imageView, imageLoaderOptions, this);
								retryCount++;
							}
						}
						@Override
						public void onLoadingComplete(String imageUri,	View view, DisplayImageOptions options, Bitmap loadedImage) {
							// A null bitmap counts as a failure with no retry: the item is dropped
							// and completion is rechecked.
							if (loadedImage == null) {
								if (view.getTag() != null
										&& view.getTag() instanceof String)
									loadedGalleryImages.remove((String) view.getTag());
								for (ResourceItem newItem : images) {
									if (view.getTag() != null
											&& view.getTag() instanceof String
											&& newItem.getId() != null
											&& newItem.getId().equals((String) view.getTag())) {
										images.remove(newItem);
										break;
									}
								}
								if (imagesWasLoaded == images.size()) {
									onAllImagesWasLoaded();
								}
							
							} else {
								if (view.getTag() != null
										&& view.getTag() instanceof String)
									loadedGalleryImages.add((String) view.getTag());
								// Each success raises the count, which is compared with the
								// current list size.
								imagesWasLoaded++;
								if (imagesWasLoaded == images.size()) {
									onAllImagesWasLoaded();
								}
							}							
						}
					});
				}
			}
		}
		// Runs once after the loop without waiting for downloads, so the indicator is hidden and
		// visibility set at once; the listeners may call it again later.
		onAllImagesWasLoaded();
	}

	/**
	 * Shows the first document's name and, when it has a modified date, that date in the date
	 * format from the application config; with no date, the previous date text stays. With no
	 * documents, the hint shows only if the title is empty, so a document already displayed stays
	 * on screen.
	 */
	private void updateRecentDocs() {
		if (resourcesDocs != null && resourcesDocs.getResourceItems() != null
				&& resourcesDocs.getResourceItems().size() > 0) {
			recentDocumentIcon.setVisibility(View.VISIBLE);
			recentDocumentHintTextView.setVisibility(View.GONE);
			recentDocumentTextView.setVisibility(View.VISIBLE);
			PathResourceItem item = resourcesDocs.getResourceItems().get(0);
			recentDocumentTitleTextView.setText(item.getName());
			if (item.getModified()!=null)
			recentDocumentDateTextView
			.setText(ElrovelApplication.getApplication().getConfig().getDateFormat().format(item.getModified()));
		} else {
			if (recentDocumentTitleTextView.getText() == null || recentDocumentTitleTextView.getText().length()==0){
				recentDocumentHintTextView.setVisibility(View.VISIBLE);
				recentDocumentTextView.setVisibility(View.GONE);
				recentDocumentIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Results whose id matches neither field are ignored. The id is reset before handling so
	 * fetchRecent may start a new request.
	 */
	@Override
	public void onServiceResult(long requestId, Intent data, int resultCode,
			Bundle resultData) {
		ElrovelApplication application = ElrovelApplication.getApplication();
		if (requestId == recentMediaRequestId) {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(), "onServiceResult,recentMediaRequestId:"
						+ recentMediaRequestId + ",resultCode:" + resultCode);
			recentMediaRequestId = -1L;
			// Only the request finishing second sees both ids at -1, so each round unsubscribes
			// and schedules one refresh.
			if (recentMediaRequestId == -1L && recentDocumentsRequestId == -1L) {
				unsubscribe();
				handler.postDelayed(updateRecent, UPDATE_RECENT_DELAY);
			}
			switch (resultCode) {
			case Command.RESULT_SUCCESSFUL:
				PathResourcesContent resources = (PathResourcesContent) application.getData(requestId, true);
				if (resources != null && resources.getResourceItems() != null) {
					// If the new and old lists have the same size, every new item is compared with
					// every old item. The first pair that differs in path or size, or in upload
					// time when both times exist, replaces resourcesMedia and redraws. If no pair
					// differs, only onAllImagesWasLoaded runs; a different size replaces the data
					// directly.
					if (resourcesMedia != null && resourcesMedia.getResourceItems() != null
							&& resourcesMedia.getResourceItems().size() == resources
									.getResourceItems().size()) {
						boolean hasChanges = false;
						for (PathResourceItem item : resources
								.getResourceItems()) {
							for (PathResourceItem oldItem : resourcesMedia
									.getResourceItems()) {
								// path, size or uploaded time differs
								if (!item.getPath().equals(oldItem.getPath())
										|| item.getSize() != oldItem.getSize()
										|| (item.getUploaded() != null && oldItem.getUploaded() != null && item
												.getUploaded().getTime() != oldItem
												.getUploaded().getTime())) {
									resourcesMedia = resources;
									updateRecentMedia();
									hasChanges = true;
									break;
								}
							}
							if (hasChanges) {
								break;
							}
						}
						if (!hasChanges) {
							onAllImagesWasLoaded();
						}
					} else {
						resourcesMedia = resources;
						updateRecentMedia();
					}
				} else {
					// A successful result with no item list is treated as no images.
					loadingIndicator.setVisibility(View.GONE);
					recentMediaHintTextView.setVisibility(View.VISIBLE);
					gallery.setVisibility(View.INVISIBLE);
					recentMediaTextView.setVisibility(View.GONE);
				}
				break;
			// On failure the application handles the error, and images already shown stay visible.
			case Command.RESULT_FAILURE:
				loadingIndicator.setVisibility(View.GONE);
				application.handleErrors(getActivity(), "action.GET_RECENT_RESOURCES", resultData);
				// Media already shown stays shown.
				if (resourcesMedia != null
						&& resourcesMedia.getResourceItems() != null
						&& resourcesMedia.getResourceItems().size() > 0) {
					recentMediaHintTextView.setVisibility(View.GONE);
					gallery.setVisibility(View.VISIBLE);
					recentMediaTextView.setVisibility(View.VISIBLE);
				} else {
					recentMediaHintTextView.setVisibility(View.VISIBLE);
					gallery.setVisibility(View.INVISIBLE);
					recentMediaTextView.setVisibility(View.GONE);
				}
				break;
			}
		} else if (requestId == recentDocumentsRequestId) {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(),
						"onServiceResult,recentDocumentsRequestId:"
								+ recentDocumentsRequestId + ",resultCode:"
								+ resultCode);
			recentDocumentsRequestId = -1L;
			if (recentMediaRequestId == -1L && recentDocumentsRequestId == -1L) {
				unsubscribe();
				handler.postDelayed(updateRecent, UPDATE_RECENT_DELAY);
			}
			switch (resultCode) {
			case Command.RESULT_SUCCESSFUL:
				// Replaces resourcesDocs even with null; updateRecentDocs treats null like an
				// empty list.
				resourcesDocs = (PathResourcesContent) application.getData(requestId, true);
				updateRecentDocs();
				break;
			case Command.RESULT_FAILURE:
				application.handleErrors(getActivity(), "action.GET_RECENT_RESOURCES", resultData);
				if (recentDocumentTitleTextView.getText() == null || recentDocumentTitleTextView.getText().length()==0){
					recentDocumentHintTextView.setVisibility(View.VISIBLE);
					recentDocumentTextView.setVisibility(View.GONE);
					recentDocumentIcon.setVisibility(View.GONE);
				}
				break;
			}
		}
	}

	/**
	 * Fetches, then clears every pending callback and posts itself again, so at most one refresh
	 * stays queued even when onServiceResult has also posted one. The loop runs every 60000 ms
	 * until onDestroy removes the callbacks.
	 */
	private Runnable updateRecent = new Runnable() {
		@Override
		public void run() {
			fetchRecent();
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(updateRecent, UPDATE_RECENT_DELAY);
		}
	};

	/**
	 * Hides the indicator, then shows the gallery and its label when resourcesMedia has items,
	 * otherwise the hint.
	 */
	public void onAllImagesWasLoaded() {
		loadingIndicator.setVisibility(View.GONE);
		if (resourcesMedia != null && resourcesMedia.getResourceItems() != null
				&& resourcesMedia.getResourceItems().size() > 0) {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(), "getRealCount() > 0");
			recentMediaHintTextView.setVisibility(View.GONE);
			gallery.setVisibility(View.VISIBLE);
			recentMediaTextView.setVisibility(View.VISIBLE);
		} else {
			if (Config.NEED_LOG)
				Log.d(getClass().getName(), "onAllImagesWasLoaded no images");
				recentMediaHintTextView.setVisibility(View.VISIBLE);
				gallery.setVisibility(View.INVISIBLE);
				recentMediaTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the view for the new orientation inside the existing root.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
			populateViewForOrientation(LayoutInflater.from(getActivity()),
					(ViewGroup) getView());
	}

	/**
	 * Clears the root ScrollView's children and scroll offset, then inflates the layout again.
	 * Because inflate attaches to viewGroup and returns it, initViews searches the whole root,
	 * creating new gallery slots and the menu. The two update methods then redraw from data
	 * already held.
	 */
	private void populateViewForOrientation(LayoutInflater inflater,
			ViewGroup viewGroup) {
		viewGroup.removeAllViewsInLayout();

		viewGroup.setScrollX(0);
		viewGroup.setScrollY(0);
		initViews(inflater.inflate(R.layout.elrovel_fragment, viewGroup));		
		updateRecentMedia();
		updateRecentDocs();
		if (uploadingLayout!=null)
			uploadingLayout.update();
	}

	/**
	 * Reads the recent table ordered by modified, newest first, keeping images up to 15 and
	 * documents up to 1 by the filter column. Each RecentResourceItem goes into a
	 * PathResourcesContent. An empty query yields an empty list, which the update methods show as
	 * the hint. If a query throws SQLException, the stack trace is printed and the field that
	 * query would have set keeps its previous value.
	 */
	private void fetchDataFromCache() {
		ElrovelApplication application = ElrovelApplication.getApplication();
		LOG.trace("fetchDataFromCache start");
		List<RecentResourceItem> items;
		try {
			Dao<RecentResourceItem,String> dao = application.getDatabaseHelper().getRecentResourceItemDao();
			
			items = dao.queryBuilder().orderBy("modified", false).limit(COUNT_RECENT_IMAGES)
				.where().eq("filter", ResourceFilter.IMAGE).query();
			if (items!=null){
				resourcesMedia = new PathResourcesContent();
				ArrayList<PathResourceItem> resultItems = new ArrayList<PathResourceItem>();
				for (RecentResourceItem item:items){
					resultItems.add(item);
				}
				resourcesMedia.setResourceItems(resultItems);
			}
			items = dao.queryBuilder().orderBy("modified", false).limit(1L)
					.where().eq("filter", ResourceFilter.DOCUMENT).query();
				if (items!=null){
					resourcesDocs = new PathResourcesContent();
					ArrayList<PathResourceItem> resultItems = new ArrayList<PathResourceItem>();
					for (RecentResourceItem item:items){
						resultItems.add(item);
					}
					resourcesDocs.setResourceItems(resultItems);
				}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		LOG.trace("fetchDataFromCache end");
	}
}
