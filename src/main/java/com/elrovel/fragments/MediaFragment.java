/*
 * Shows the user's recent media as a pull-to-refresh grid, split into sections by the month and
 * year each item was modified. Items are loaded PAGE_SIZE at a time through
 * ResourceContentsHelper.getRecent, and the reply comes back through onServiceResult.
 * handleRecentMediaRequest adds each page to map, keys and allResourceItems, which the grid
 * adapter reads directly. The endless adapter calls needMoreItems to fetch the next page. A
 * pull-to-refresh, or images deleted in the viewer, clears all three collections and reloads from
 * the first page.
 */
package com.elrovel.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshNiceGridView;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elrovel.activity.ImageViewerActivity;
import com.elrovel.adapter.EndlessAdapterSectionedGrid;
import com.elrovel.adapter.MediaNiceGridAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.customview.GridNiceHeadersGridView;
import com.elrovel.dev.R;
import com.elrovel.model.IItemsReadyListener;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaFragment extends OpenResourceItemFragment implements OnServiceResultListener, EndlessAdapterSectionedGrid.NeedMoreItemsListener {
	public static final String LOG_TAG = "MediaFragment";
	private static final String RECENT_MEDIA_REQUEST_ID = "recent_media_request_id";
	public static final int PAGE_SIZE = 30;
	private IItemsReadyListener listenerAdapter;
	private MediaNiceGridAdapter mediaAdapter;
	private EndlessAdapterSectionedGrid adapter;
	private PullToRefreshNiceGridView gridView;
	private PathResourcesContent resources;
	/**
	 * Section title to its items. The same instance is given to MediaNiceGridAdapter, so the
	 * adapter sees every change made here without a copy.
	 */
	private HashMap<String, List<PathResourceItem>> map = new HashMap<String, List<PathResourceItem>>();
	/**
	 * Section titles in the order they first appeared in the loaded pages. Shared with the adapter
	 * together with map.
	 */
	private ArrayList<String> keys = new ArrayList<String>();
	/**
	 * Id of the request still in flight, or -1 when none is pending. fetchRecent sends a new
	 * request only while this is -1, so at most one page is loading at a time.
	 */
	private long recentMediaRequestId = -1L;
	/**
	 * Every loaded item as one flat list, in load order. Its size sets the next page index and
	 * decides whether more pages exist.
	 */
	private List<PathResourceItem> allResourceItems = new ArrayList<PathResourceItem>();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat formatter = new SimpleDateFormat("MMMM, yyyy");
	private boolean showDialog = false;
	private ProgressFragmentDialog dialog;
	private ActionBar actionBar;
	private static final int IMAGEVIEWER_REQUEST = 1;

	public MediaFragment() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the image viewer that carries a non-empty "delete_items"
		// list triggers a full reload. Any other result leaves the grid as it is.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == IMAGEVIEWER_REQUEST) {
				if (data != null) {
					ArrayList<String> deletedItems = data.getStringArrayListExtra("delete_items");
					if (deletedItems != null && deletedItems.size() > 0) {
						keys.clear();
						map.clear();
						allResourceItems.clear();
						showDialog = false;
						gridView.setEmptyView(null);
						// Sets the adapter again after the empty view is removed. Then paging is
						// re-enabled before the first page is requested again.
						gridView.setAdapter(adapter);
						listenerAdapter.onItemsReady(true);
						fetchRecent();
					}
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// HasOptionMenu
		actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setHasOptionsMenu(true);

		ElrovelApplication.getApplication().setPath(PathType.PathTypeSearch, null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.media_fragment, container, false);
		return view;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		gridView = (PullToRefreshNiceGridView) view.findViewById(R.id.media_item_grid);
		gridView.setOnItemClickListener(itemClickListener);

		// The adapter gets the live map and keys, so later pages reach it through these same
		// collections.
		mediaAdapter = new MediaNiceGridAdapter(getActivity(), map, keys);
		adapter = new EndlessAdapterSectionedGrid(getActivity(), mediaAdapter, this);
		// Turns off background loading in the endless adapter. Pages arrive only through the
		// service callback.
		adapter.setRunInBackground(false);

		gridView.setAdapter(adapter);
		listenerAdapter = adapter;

		PauseOnScrollListener listener = new PauseOnScrollListener(MediaImageLoader.getInstance(), true, true);

		gridView.setOnScrollListener(listener);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridNiceHeadersGridView>() {

			@Override
			public void onRefresh(PullToRefreshBase<GridNiceHeadersGridView> refreshView) {

				keys.clear();
				map.clear();
				allResourceItems.clear();
				showDialog = false;
				gridView.setEmptyView(null);
				adapter.notifyDataSetChanged();
				// Paging stays off until the refreshed first page arrives and
				// handleRecentMediaRequest decides whether more exist.
				listenerAdapter.onItemsReady(false);
				MediaImageLoader.getInstance().resume();
				// A later page still on its way is cancelled, so the fetch below is not skipped.
				if (recentMediaRequestId != -1L) {
					ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentMediaRequestId);
				}
				recentMediaRequestId = -1L;
				fetchRecent();
			}
		});

		showDialog = false;
		fetchRecent();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow in the action bar acts like the back button.
				getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ResourceItem currentResourceItem = null;

			// The clicked item is taken from the cell's ViewHolder tag. Cells without that holder,
			// such as section headers, are ignored.
			if (view.getTag() != null && view.getTag() instanceof MediaNiceGridAdapter.ViewHolder) {
				MediaNiceGridAdapter.ViewHolder viewHolder = (MediaNiceGridAdapter.ViewHolder) view.getTag();
				currentResourceItem = viewHolder.getResourceItem();
			}

			if (currentResourceItem != null) {
				// type 2 is an image: open the viewer over all loaded images
				if (currentResourceItem.getType() == ResourceFilter.IMAGE) {
					// Collects only the loaded images, in load order. positionImage is the clicked
					// image's index in that list. For example, if the clicked image is the third
					// image among mixed items, it is 2. It stays -1 if no equal item is found.
					List<PathResourceItem> images = new ArrayList<PathResourceItem>();
					int positionImage = -1;
					for (int i = 0; i < allResourceItems.size(); i++) {
						if (allResourceItems.get(i).getType() == ResourceFilter.IMAGE) {
							images.add(allResourceItems.get(i));
							if (allResourceItems.get(i).equals(currentResourceItem)) {
								positionImage = images.size() - 1;
							}
						}
					}
					if (Config.NEED_LOG) {
						Log.d(this.getClass().getName(), "positionImage:" + positionImage + ",resources.getResourceItems().size():" + resources.getResourceItems().size());
						Log.d(this.getClass().getName(), "currentResourceItem name:" + currentResourceItem.getName());
					}
					// The image list goes to the viewer through an application-held store under
					// the returned key, not inside the Intent.
					Long key = ElrovelApplication.getApplication().addData(images);
					Intent intent = new Intent(getActivity(), ImageViewerActivity.class);
					intent.putExtra("resource_item_position", positionImage);
					intent.putExtra("resources_key", key);
					startActivityForResult(intent, MediaFragment.IMAGEVIEWER_REQUEST);
				} else {
					Message message = new Message();
					message.obj = currentResourceItem;
					// Non-image items go to the handler from the parent class.
					openResourceItemHandler.sendMessage(message);
				}
			}
		}
	};

	private void handleRecentMediaRequest(long requestId, int resultCode, Bundle data) {
		ElrovelApplication application = (ElrovelApplication) getActivity().getApplication();

		// Cleared first, so the next fetchRecent from paging or refresh can send a request.
		recentMediaRequestId = -1L;
		dismissDialog();
		unsubscribe();

		if (resultCode == Command.RESULT_FAILURE) {
			updateEmptyView();
			if (listenerAdapter != null) {
				listenerAdapter.onItemsReady(false);
			}
			application.handleErrors(getActivity(), "action.GET_RECENT_RESOURCES", data);
		} else if (resultCode == Command.RESULT_SUCCESSFUL) {
			// Replaces the previous page's content. Only its total row count is used beyond this
			// method.
			resources = (PathResourcesContent) application.getData(requestId, true);

			if (resources.getResourceItems() != null && resources.getResourceItems().size() > 0) {
				for (PathResourceItem item : resources.getResourceItems()) {
					// Items modified in the same month and year get the same key, so they land in
					// one section. A new key is added to keys only once.
					String key = formatter.format(item.getModified());
					if (!map.containsKey(key)) {
						map.put(key, new ArrayList<PathResourceItem>());
						keys.add(key);
					}
					allResourceItems.add(item);
					map.get(key).add(item);

				}
			}

			updateEmptyView();
			if (listenerAdapter != null) {
				boolean needMore = true;
				// Paging stops once the loaded count reaches the server's total. For example, with
				// a total of 45, the second page brings the count to 45, and needMore becomes
				// false.
				if (allResourceItems.size() >= resources.getTotalRowCount()) {
					needMore = false;
				}
				listenerAdapter.onItemsReady(needMore);
			} else {
				mediaAdapter.notifyDataSetChanged();

			}
		}
		// Ends the pull-to-refresh spinner on both success and failure.
		if (gridView.isRefreshing()) {
			gridView.onRefreshComplete();
		}
	}

	@Override
	public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {

		// Replies are matched by request id. A reply for an older, cancelled or unknown id is
		// ignored.
		if (requestId == recentMediaRequestId) {
			handleRecentMediaRequest(requestId, resultCode, data);
		} else if (requestDownloadFile == requestId) {
			// A download reply is handled only when its action is "action.DOWNLOAD".
			if (intent.getAction() != null && intent.getAction().equals("action.DOWNLOAD")) {
				handleDownloadFile(resultCode, intent, data);
			}
		}

	}

	private void updateEmptyView() {

		if (allResourceItems.size() == 0) {
			// Inflated fresh each time the list is empty. It uses the fragment's root only for
			// layout parameters and is not attached.
			TextView emptyView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.empty_folder, (ViewGroup) getView(), false);
			gridView.setEmptyView(emptyView);
		} else {
			gridView.setEmptyView(null);
		}
	}

	private void subscribe() {
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(this);
	}

	private void unsubscribe() {
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().removeWeakListener(this);
	}

	/**
	 * Called by the endless adapter when the user scrolls near the end of the loaded items.
	 */
	@Override
	public void needMoreItems() {
		showDialog = false;
		fetchRecent();
	}

	private void fetchRecent() {
		// Subscribes only when no request is pending, so a call made while a page is loading adds
		// no second subscription.
		if (recentMediaRequestId == -1L) {
			subscribe();
		}

		if (recentMediaRequestId == -1L) {

			// The page index comes from integer division of the loaded count. 0 items give page 0,
			// and 30 items give page 1. Results are asked for newest created first.
			recentMediaRequestId = ResourceContentsHelper.getRecent(getActivity(), allResourceItems.size() / PAGE_SIZE, PAGE_SIZE, null, ResourceFilter.MEDIA, "Created DESC");

			if (showDialog) {
				dismissDialog();
				dialog = Utils.createProgressDialog(getActivity(), RECENT_MEDIA_REQUEST_ID);
				if (dialog != null) {
					dialog.show(getActivity().getSupportFragmentManager(), RECENT_MEDIA_REQUEST_ID);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops listening and cancels any pending page before the view goes away, so no late reply
		// touches a destroyed fragment.
		unsubscribe();
		if (recentMediaRequestId != -1L) {
			ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentMediaRequestId);
		}
		recentMediaRequestId = -1L;
		if (gridView != null) {
			int count = gridView.getChildCount();

			// Clears images only from the grid cells currently attached.
			for (int i = 0; i < count; i++) {
				Utils.clearImageViews(gridView.getChildAt(i));
			}
		}
		MediaImageLoader.getInstance().stop();
		super.onDestroy();
	}

	/**
	 * Sets dialog to null after dismissing it, so repeated calls do nothing.
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
