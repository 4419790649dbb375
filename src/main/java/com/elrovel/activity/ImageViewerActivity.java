package com.elrovel.activity;

import android.content.Intent;
import android.os.Bundle;

import com.elrovel.fragments.ImageViewerFragment;

import java.util.ArrayList;

/**
 * Hosts ImageViewerFragment, which reads its extras from this activity's intent. The ids of the
 * images deleted in the viewer go back to the starter as "delete_items" with RESULT_OK.
 */
public class ImageViewerActivity extends BaseActivity {

	private static final String DELETE_ITEMS = "delete_items";
	private final ArrayList<String> deleteItems = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ImageViewerFragment()).commit();
		} else {
			for (String id : savedInstanceState.getStringArrayList(DELETE_ITEMS)) {
				addDeleteItemId(id);
			}
		}
	}

	public void addDeleteItemId(String id) {
		deleteItems.add(id);
		setResult(RESULT_OK, new Intent().putStringArrayListExtra(DELETE_ITEMS, deleteItems));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putStringArrayList(DELETE_ITEMS, deleteItems);
	}
}
