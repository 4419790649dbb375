/*
 * Shows a paged list of recent documents that grows as the user scrolls and can be reloaded by
 * pulling down. fetchRecent asks ResourceContentsHelper for the next page and saves the request
 * id; onServiceResult sends the matching result to handleDocumentRequest. That method appends the
 * items, sets the empty view, and tells the endless adapter whether more rows remain. The adapter
 * calls back through needMoreItems, which leads to fetchRecent again. recentDocumentsRequestId is
 * -1 when nothing is pending, so only one page request is in flight at a time.
 */
package com.elrovel.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elrovel.adapter.DocumentsListAdapter;
import com.elrovel.adapter.EndlessAdapterImpl;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.model.IItemsReadyListener;
import com.elrovel.model.PathResourceItem;
import com.elrovel.model.PathResourcesContent;
import com.elrovel.model.ResourceFilter;
import com.elrovel.service.Command;
import com.elrovel.service.OnServiceResultListener;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class DocumentsFragment extends OpenResourceItemFragment implements OnServiceResultListener, EndlessAdapterImpl.NeedMoreItemsListener {

	/**
	 * Rows per request; the current list size divided by this value gives the page index asked for
	 * next.
	 */
	public static final int PAGE_SIZE = 30;
	/**
	 * Tag for the progress dialog fragment and for its dialog.
	 */
	private static final String RECENT_DOCUMENTS_REQUEST_ID = "recent_documents_request_id";
	/**
	 * Id of the page request in flight, or -1 when none is pending; fetchRecent starts a request
	 * only while this is -1.
	 */
	private long recentDocumentsRequestId = -1;

	private ActionBar actionBar;
	private EndlessAdapterImpl adapter;
	/**
	 * Backs documentsList directly, so clearing or appending to that list and then notifying this
	 * adapter refreshes the rows.
	 */
	private DocumentsListAdapter documentsAdapter;
	private PullToRefreshListView listView;
	private List<PathResourceItem> documentsList = new ArrayList<PathResourceItem>();
	private PathResourcesContent resources;
	/**
	 * The endless adapter, seen through its readiness callback; initViews sets it.
	 */
	private IItemsReadyListener onItemsReadyListener;
	private ProgressFragmentDialog dialog;
	private boolean showDialog = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		setHasOptionsMenu(true);

	}

	public void dismissDialog(){
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

		// The plain list adapter is wrapped by the endless adapter, which calls needMoreItems on
		// this fragment.
		documentsAdapter = new DocumentsListAdapter(this.getActivity(), documentsList);
		adapter = new EndlessAdapterImpl(this.getActivity(), documentsAdapter, this);
		adapter.setRunInBackground(false);
		View docRootView = initViews(inflater, container);

		// Sets the application path to the search type with no target before the first page is
		// fetched.
		ElrovelApplication.getApplication().setPath(PathType.PathTypeSearch, null);

		fetchRecent();

		return docRootView;
	}

	/**
	 * Builds the layout and wires the list to the endless adapter; onConfigurationChanged calls it
	 * again to rebuild the views around the same adapter and items.
	 */
	private View initViews(final LayoutInflater inflater, final ViewGroup container) {

		View docRootView = inflater.inflate(R.layout.documents_fragment, container, false);

		listView = (PullToRefreshListView) docRootView.findViewById(R.id.list);

		listView.setAdapter(adapter);
		onItemsReadyListener = adapter;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Message msg = new Message();

				// The row's view holder carries the clicked item; rows without a holder or an item
				// are ignored.
				DocumentsListAdapter.ViewHolder vh = (DocumentsListAdapter.ViewHolder) view.getTag();
				if (vh != null) {
					if (vh.getPathResourceItem() != null) {
						msg.obj = vh.getPathResourceItem();
						// Opening the item is left to the inherited openResourceItemHandler.
						openResourceItemHandler.sendMessage(msg);
					}
				}

            }
		});

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A refresh starts again from page 0, because fetchRecent derives the page from
				// the list size.
				documentsList.clear();
				listView.setEmptyView(null);
				documentsAdapter.notifyDataSetChanged();
				if (onItemsReadyListener != null)
					onItemsReadyListener.onItemsReady(false);
				// A later page still on its way is cancelled, so the fetch below is not skipped.
				if (recentDocumentsRequestId != -1)
					ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentDocumentsRequestId);
				recentDocumentsRequestId = -1;
				fetchRecent();
			}
		});
		return docRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.getActivity().onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Handles the result of a page request; the id is reset first so the next fetchRecent is
	 * allowed to start.
	 */
	private void handleDocumentRequest(long requestId, int resultCode, Bundle data) {
		ElrovelApplication application = (ElrovelApplication) this.getActivity().getApplication();
		recentDocumentsRequestId = -1;
		dismissDialog();
		// The listener is removed after each result; fetchRecent adds it again before the next
		// request.
		unsubscribe();
		switch (resultCode) {
			case Command.RESULT_FAILURE:
				updateEmptyView();
				if (onItemsReadyListener != null)
					onItemsReadyListener.onItemsReady(false);
				// The failure is passed on with the action name of the recent-resources request.
				application.handleErrors(this.getActivity(), "action.GET_RECENT_RESOURCES", data);
				break;
			case Command.RESULT_SUCCESSFUL:
				// The stored result is fetched by the request id.
				resources = (PathResourcesContent) application.getData(requestId, true);
				if (resources.getResourceItems() != null && resources.getResourceItems().size() > 0)
					documentsList.addAll(resources.getResourceItems());
				updateEmptyView();
				// Tells the adapter to keep asking for pages while fewer rows are loaded than the
				// server total; with 60 of 75 rows loaded the value is true, and with 30 of 30 it
				// is false.
				onItemsReadyListener.onItemsReady(documentsList.size() < resources.getTotalRowCount());
				break;
		}

		// Ends the pull-to-refresh spinner when this result came from a refresh.
		if (listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}

	@Override
	public void onServiceResult(long requestId, Intent intent, int resultCode, Bundle data) {
		// Download results that match the inherited requestDownloadFile go to the inherited
		// download handler. All other results are used only when they match the pending page
		// request.
		if (requestDownloadFile == requestId &&
				intent.getAction() != null && intent.getAction().equals("action.DOWNLOAD")) {
			handleDownloadFile(resultCode, intent, data);
			return;
		}
		else if (requestId == recentDocumentsRequestId) {
			handleDocumentRequest(requestId, resultCode, data); return;
		}
	}

	private void updateEmptyView() {
		if (documentsList.size() == 0) {
			// An empty list gets an inflated empty-folder view; a list with items has its empty
			// view cleared.
			TextView emptyView = (TextView) this.getActivity().getLayoutInflater().inflate(R.layout.empty_folder, (ViewGroup) this.getView(), false);
			listView.setEmptyView(emptyView);
		} else {
			listView.setEmptyView(null);
		}
	}


	private void subscribe() {
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().addWeakListener(this);
	}

	private void unsubscribe() {
		ElrovelApplication.getApplication().getCommandProcessExecutorHelper().removeWeakListener(this);
	}

	/**
	 * Subscribes before starting the request so that its result reaches onServiceResult. For
	 * example, with 60 items loaded it requests page 60 / 30 = 2.
	 */
	private void fetchRecent() {
		if (recentDocumentsRequestId == -1) {
			subscribe();
			recentDocumentsRequestId = ResourceContentsHelper.getRecent(this.getActivity(), documentsList.size() / PAGE_SIZE,
	                PAGE_SIZE, null, ResourceFilter.DOCUMENT);

			// When showDialog is set, any earlier progress dialog is closed before a new one is
			// shown under the same tag.
			if (showDialog) {
				dismissDialog();
				dialog = Utils.createProgressDialog(DocumentsFragment.this.getActivity(), RECENT_DOCUMENTS_REQUEST_ID);
				if (dialog != null) {
					dialog.show(this.getActivity().getSupportFragmentManager(), RECENT_DOCUMENTS_REQUEST_ID);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stops listening and cancels any page still pending, so no result reaches a destroyed
		// fragment.
		unsubscribe();
		if (recentDocumentsRequestId !=-1)
			ElrovelApplication.getApplication().getCommandProcessExecutorHelper().cancelRequest(recentDocumentsRequestId);
		recentDocumentsRequestId = -1;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void needMoreItems() {
		fetchRecent();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
	}

	private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
		// Replaces the root's children with a newly inflated layout. The adapter and documentsList
		// are kept, so the loaded items stay after the layout changes.
		viewGroup.removeAllViewsInLayout();
		View subview = initViews(inflater, viewGroup);
		viewGroup.addView(subview);
	}
}
