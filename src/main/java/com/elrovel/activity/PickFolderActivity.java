package com.elrovel.activity;

import android.os.Bundle;

import com.elrovel.dev.R;
import com.elrovel.fragments.PickFolderFragment;
import com.elrovel.utils.ActionBarUtils;

/**
 * Hosts PickFolderFragment in R.id.details; returns the chosen local folder as "dir".
 */
public class PickFolderActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_folder_activity);
		ActionBarUtils.initActionBarCustomView(this, getSupportActionBar(), R.string.pick_folder_page_title, true);

		// The first level starts at external storage; the FragmentManager restores the levels
		// after recreation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.details, new PickFolderFragment(), "pick_folder").commit();
		}
	}
}
