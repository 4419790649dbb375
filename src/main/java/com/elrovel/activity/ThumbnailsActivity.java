/*
 * Shows a grid of images seeded from a list stored in application data, loads more pages as the
 * grid asks, and hands the tapped position back to the caller. When the endless adapter calls
 * needMoreItems, fetchImages starts a request with the service helper and keeps its id.
 * onServiceResult accepts only the result with that id, merges new items by id, and tells the
 * adapter whether more remain. requestImagesId is -1 when no request is pending, so at most one
 * page request runs at a time.
 */
package com.elrovel.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.elrovel.adapter.EndlessAdapterGrid;
import com.elrovel.adapter.MediaGridAdapter;
import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.model.IItemsReadyListener;
import com.elrovel.model.ResourceFilter;
import com.elrovel.model.ResourceItem;
import com.elrovel.model.ResourcesContent;
import com.elrovel.model.RootFolder;
import com.elrovel.model.UserSettings;
import com.elrovel.service.Command;
import com.elrovel.service.ResourceContentsHelper;
import com.elrovel.settings.Settings;
import com.elrovel.utils.MediaImageLoader;
import com.elrovel.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ThumbnailsActivity extends BaseActivity implements EndlessAdapterGrid.NeedMoreItemsListener {
	
	private GridView gridView;
	/**
	 * The same list object is given to MediaGridAdapter, and new pages are added to it.
	 */
	private List<ResourceItem> resourceItems;
	private MediaGridAdapter adapter;
	private long requestImagesId = -1;
	private IItemsReadyListener itemsReadyListener;
	/**
	 * Kept sorted so that onServiceResult can use binarySearch to skip items already shown.
	 */
	private List<String> resourceItemsIds = new ArrayList<String>();
	private String path;
	private String sortExpression;
	
	public static final int PAGE_SIZE = 30;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		ElrovelApplication app = (ElrovelApplication) getApplication();
		
		if(!Settings.isUserAuthorized(ThumbnailsActivity.this)){
			finish();
			return;
		}
		
		setContentView(R.layout.thumbnails_activity);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.logo_small);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		
		if( intent != null ){
			
			long resourcesKey = intent.getLongExtra( SearchActivity.RESOURCES_KEY, -1 );
			path = intent.getStringExtra( "path" );
			
			// Used when no sort_type extra is given; otherwise the expression is built from the
			// sort type, so SIZE with sort_asc false gives "size desc".
			sortExpression = "Name";
			
			if( intent.getExtras().containsKey("sort_type") ){
				UserSettings.SortType sortType = (UserSettings.SortType) intent.getSerializableExtra("sort_type");
				boolean isAsc = intent.getBooleanExtra("sort_asc", true);
				
				if ( sortType == UserSettings.SortType.DATE )
	    			sortExpression = "modified";
	    		else if ( sortType == UserSettings.SortType.SIZE )
	    			sortExpression = "size";
	    		else sortExpression = "name";
				if( !isAsc ){
					sortExpression += " desc";
				}
			}
			
			// Without root_folder_name the title is the last path segment, so "/photos/trip" shows
			// "trip".
			String title = intent.getExtras().containsKey("root_folder_name") ?
							intent.getStringExtra("root_folder_name") :
							path.substring( path.lastIndexOf("/") + 1 );
			
			getSupportActionBar().setTitle(title);
			
			if( resourcesKey != -1 ){
				resourceItems = (List<ResourceItem>) app.getData(resourcesKey, false);
				
				ResourceItem item;
				if( resourceItems != null ){
					for (Iterator<ResourceItem> it = resourceItems.iterator(); it
							.hasNext();) {
						item = it.next();
						resourceItemsIds.add(item.getId());
					}
					Collections.sort(resourceItemsIds);
					
					gridView = (GridView) findViewById(R.id.grid);
					
	        		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                	// Replaces the grid's layout params with full-size ones whose top margin is 10
                	// pixels more than the action bar height, keeping the existing left margin.
                	params.topMargin = getSupportActionBar().getHeight() + 10;
                	params.leftMargin = ((LinearLayout.LayoutParams)gridView.getLayoutParams()).leftMargin;
                	gridView.setLayoutParams( params );
					
					adapter = new MediaGridAdapter(ThumbnailsActivity.this, resourceItems, path);
					
					// Pauses image loading while the grid scrolls and while it flings.
					PauseOnScrollListener listener = new PauseOnScrollListener(MediaImageLoader.getInstance(), true, true);
	        		gridView.setOnScrollListener(listener);
					
					EndlessAdapterGrid endlessAdapter = new EndlessAdapterGrid(ThumbnailsActivity.this, adapter, ThumbnailsActivity.this);
					itemsReadyListener = endlessAdapter;
					gridView.setAdapter( endlessAdapter );
					gridView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							Intent intent = new Intent();
							// The grid position goes back to the caller as the result, and the
							// activity closes.
							intent.putExtra( SearchActivity.RESOURCE_ITEM_POSITION, position );
							
							setResult( RESULT_OK, intent );
							
							finish();
						}
					});
					
					if( itemsReadyListener != null ){
						// True tells the adapter that more items may remain, the same meaning as
						// the check after each loaded page.
						itemsReadyListener.onItemsReady(true);
					}
					
				}
				
			}
			
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back also gives RESULT_OK but with no intent, so the caller gets no tapped position.
		setResult( RESULT_OK );
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		
		// Only the grid's child views are cleared, which are the rows currently laid out.
		if( gridView != null ){
	    	for (int i = 0; i < gridView.getChildCount(); i++) {
	    		Utils.clearImageViews(gridView.getChildAt(i));
	    	}	
		}
		
		ElrovelApplication app = (ElrovelApplication) getApplication();
		// A pending page request is cancelled so that its result is not delivered after the
		// activity is gone.
		if( requestImagesId != -1 ){
			app.getCommandProcessExecutorHelper().cancelRequest( requestImagesId );
			requestImagesId = -1;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	    invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean result = false;
		
		int id = item.getItemId();
		
		switch (id) {
		    
		    case android.R.id.home:
			    
		    	onBackPressed();
		    	
		    	result = true;
		    	
		    	break;
		    default: result = super.onOptionsItemSelected(item);
		    	
		}
		
		return result;
	}
	
	@Override
	public void onServiceResult(long requestId, Intent intent,
			int resultCode, Bundle data) {

		super.onServiceResult(requestId, intent, resultCode, data);
		
		// An invalid session closes the screen whatever request the result belongs to.
		if( resultCode == Command.RESULT_INVALID_SESSION ){
			finish();
			return;
		}
		
		if( requestId == requestImagesId && intent != null && intent.getAction() != null &&
			intent.getAction().equals("action.GET_RESOURCE_CONTENTS")){

			ElrovelApplication app = (ElrovelApplication) getApplication();
			
			// Cleared before the result is handled so that the next needMoreItems can start a new
			// request.
			requestImagesId = -1;
			
			switch( resultCode ){
			
				case Command.RESULT_FAILURE: { 
					if( itemsReadyListener != null ){
						// False tells the adapter to stop asking for more items after a failure.
						itemsReadyListener.onItemsReady(false);
					}
					app.handleErrors(this, "action.GET_RECENT_RESOURCES", data); 
				}
					break;
				case Command.RESULT_SUCCESSFUL: {
						ResourcesContent content = (ResourcesContent) app.getData(requestId, true);
						int i;
						ResourceItem item;
						if( content.getResourceItems() != null && content.getResourceItems().size() > 0 ){
							for (Iterator<ResourceItem> it = content.getResourceItems().iterator(); it.hasNext();) {
								item = it.next();
								i = Collections.binarySearch(resourceItemsIds, item.getId());
								if( i < 0 ){
									// For a new id, binarySearch returns -(insertion point) - 1,
									// so -i-1 keeps the list sorted; with ids ["a","c"], "b" gives
									// -2 and goes in at index 1.
									resourceItemsIds.add(-i-1, item.getId());
									resourceItems.add(item);
								}
							}
						}
						if (Config.NEED_LOG) Log.d(getClass().getName(), "all thumbnails:"+resourceItems.size());
						
						if( itemsReadyListener != null ){
							// More are wanted while fewer items are held than the server's total;
							// 60 held of 75 passes true.
							itemsReadyListener.onItemsReady(!(resourceItems.size() >= content.getTotalRowCount()));
						}
					}
				break;
			}
			
		}
	}
	
	private void fetchImages(){			
		if( requestImagesId == -1 ){
			
			// Integer division gives the next page to load, so 45 items held with a page size of
			// 30 asks for page 1.
			int pageIndex = resourceItems.size() / PAGE_SIZE;
			
			// resource type 2 = images
			requestImagesId = ResourceContentsHelper.getResources(ThumbnailsActivity.this,
					path, pageIndex, PAGE_SIZE, sortExpression,
					ResourceFilter.IMAGE, false);
		}
	}

	@Override
	public void needMoreItems() {
		fetchImages();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ArrayList<RootFolder> roots = getRootFolders();					
		if (roots == null || roots.isEmpty()){
			startLoginPage();
			finish();
		}
	}
	
}
