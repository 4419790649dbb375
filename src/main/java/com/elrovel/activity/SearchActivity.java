/*
 * Runs a search screen whose state is mostly the query field, which the menu, the result loader,
 * the cache cleanup and saved state all share. onCreate sets the title and resource filter from
 * the intent and restores the query and search-pressed flag. onCreateOptionsMenu builds the
 * SearchView, and each submit first drops cached results for the old query, then stores the new
 * trimmed query and shows a RootFolderFragment carrying query and filter. Back navigation also
 * drops cached results and moves the application's search path up one folder.
 */
package com.elrovel.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.fragments.PathType;
import com.elrovel.fragments.RootFolderFragment;
import com.elrovel.model.Folder;
import com.elrovel.model.ResourceFilter;

public class SearchActivity extends BaseActivity{

	public static final String SEARCH_PATH_STACK = "search_path_stack";
	
	public static final String SEARCH_QUERY_STACK = "search_query_stack";
	
	public static final String SEARCH_TITLE = "search_title";
	
	public static final String SEARCH_WAS_PRESSED = "searchWasPressed";
	
	public static final String FILTER = "FILTER"; 
	
	public static final String DOCUMENT = "DOCUMENT";
	
	public static final String IMAGE = "IMAGE";
	
	public static final String QUERY = "query";
	
	/**
	 * Intent key for a long that ThumbnailsActivity uses to look up its starting item list in
	 * application data.
	 */
	public static final String RESOURCES_KEY = "resources_key";

	/**
	 * Result extra in which ThumbnailsActivity returns the grid position the user tapped.
	 */
	public static final String RESOURCE_ITEM_POSITION = "resource_item_position";


	public static final int PAGE_SIZE = 30;
	
	/**
	 * Comes from the SEARCH_TITLE extra, or the app name when that extra is absent.
	 */
	private String title;
	
	private String query = "";
	
	private boolean searchWasPressed = false;
	
	/**
	 * One of the ResourceFilter constants; it is passed to every results fragment.
	 */
	private int filter;
	
	private SearchView searchView;
	
	public SearchActivity() {
		
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onCreate");
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.logo_small);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
		if( getIntent() != null ){
			title = getIntent().getStringExtra(SEARCH_TITLE);
			if( title == null ){
				title = getString(R.string.app_name);
			}
		}
		
		// resource type filter: 2 = images, 3 = documents, 0 = all
		if (IMAGE.equals( getIntent().getStringExtra(FILTER) )){
			filter = ResourceFilter.IMAGE;
		}else if (DOCUMENT.equals(getIntent().getStringExtra(FILTER))){
			filter = ResourceFilter.DOCUMENT;
		}else{
			filter = ResourceFilter.ALL;
		}
		
		updateTitle();
		
		// The "query" key is the same string as QUERY and is written by onSaveInstanceState, which
		// skips it when the query is null.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey("query")) 
				query = savedInstanceState.getString("query");
			if(savedInstanceState.containsKey(SEARCH_WAS_PRESSED)) 
				searchWasPressed = savedInstanceState.getBoolean(SEARCH_WAS_PRESSED);
		}else {
			// A fresh start leaves the query empty but not null, so the first menu build expands
			// the search view.
			query = "";
		}

	}
	
	public void updateTitle(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(title);
	}
	
	public SearchView getSearchView() {
		return searchView;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Both flags are read before the view is replaced below, so searchViewWasNull is true only
		// on the first menu build of this instance.
		boolean queryWasSet = (query != null);
		boolean searchViewWasNull = (searchView == null);
		
		menu.clear();
		
		getMenuInflater().inflate(R.menu.search_activity_menu, menu);
		
		MenuItem searchMenuItem = menu.findItem(R.id.search);
		
		searchView = (SearchView) searchMenuItem.getActionView();
		
		if(query!=null){
			searchView.setQuery(query, false);
		}

		searchView.setQueryHint(getString(R.string.search_hint));
		
		final ImageView searchCloseButton = (ImageView) searchView
				.findViewById(R.id.search_close_btn);
		// The clear button starts disabled for empty text, and the text listener keeps it in step
		// after that.
		searchCloseButton
				.setEnabled(!TextUtils.isEmpty(searchView.getQuery()));
		
		// The view is auto-expanded and focused only on that first build, and only if a query is
		// set and the user has not just submitted.
		if(queryWasSet && !searchWasPressed && searchViewWasNull){
			searchView.setFocusable(true);
			searchView.setIconified(false);
			searchView.requestFocusFromTouch();
		}
		
		searchWasPressed = false;

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				if (TextUtils.isEmpty(newText)) {
					searchCloseButton.setEnabled(false);
				} else {
					searchCloseButton.setEnabled(true);
				}
				// Returning false leaves text changes to the SearchView's default handling.
				return false;
			}

			public boolean onQueryTextSubmit(String queryText) {

				if(getSupportFragmentManager().getBackStackEntryCount() > 0){
					getSupportFragmentManager().popBackStack();
				}
				
				// This runs while query still holds the previous search, so the cache entry for
				// the old results is the one removed before query is replaced.
				clearLastSearchResults(false);
				searchWasPressed = true;
				query = queryText.trim();
				fetchResourcesLoadFragment();
				// Returning true marks the submit as handled by this listener.
				return true;
			}

		});

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int itemId = item.getItemId();
		
		switch (itemId) {
		
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return false;
		}
	}
		
	@Override
	public void onDestroy() {
		query = null;
		super.onDestroy();
	}
	
    private void fetchResourcesLoadFragment(){
       	
    	FragmentManager fragmentManager = getSupportFragmentManager();
    
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    	fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

    	Fragment rootFolderFragment = new RootFolderFragment();
    	
    	Bundle extra = new Bundle();
    	extra.putString(SearchActivity.QUERY, query);
		extra.putInt(SearchActivity.FILTER, filter);
		
		rootFolderFragment.setArguments(extra);
    	
    	fragmentTransaction.replace(R.id.details, rootFolderFragment);

    	
    	// A back-stack entry is added only when one already exists, so a plain first search
    	// replaces the fragment without one.
    	if (fragmentManager.getBackStackEntryCount() > 0) {
    		fragmentTransaction.addToBackStack(null);
    	}
    	
    	fragmentTransaction.commit();
    	
    }
    
	/**
	 * The cache key is the hash of the last search folder's path followed by the query; path "/a"
	 * and query "cat" remove "/acat".hashCode(). With no last folder, only the query is used, and
	 * if both are null nothing is removed.
	 */
	private void clearLastSearchResults(boolean changePath) {
		
    	ElrovelApplication app = (ElrovelApplication) getApplication();
    	
		Folder lastSearch = app.getPath(PathType.PathTypeSearch);
		
		String oldQuery = null;
		
		if(lastSearch != null){
			oldQuery = lastSearch.getFolderPath();
			// Back navigation passes true to move the stored search path to the parent folder; a
			// new submit passes false and keeps it.
			if(changePath){
				Folder parentFolder = lastSearch.getParent();
				app.setPath(PathType.PathTypeSearch, parentFolder);
			}
		}
		
		if(query != null){
			if(oldQuery != null)
				oldQuery += query;
			else oldQuery = query;
		}
		
		if (oldQuery != null)
			app.removeData(oldQuery.hashCode());
	}
	
	@Override
	public void onBackPressed() {
		clearLastSearchResults(true);
		super.onBackPressed();
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has created the view; setSearchString alone does not
	 * refresh the view.
	 */
	public void updateSearchView(){
		if( searchView != null ){
			searchView.setQuery( query, false );
		}
	}
	
	public void setSearchString(String query){
		this.query = query;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (Config.NEED_LOG)
			Log.d(getClass().getName(), "onSaveInstanceState");
		if(query != null) outState.putString("query", query);
		outState.putBoolean(SEARCH_WAS_PRESSED, searchWasPressed);
		super.onSaveInstanceState(outState);
	}

}
