/*
 * Shows the upload-files fragment under an action bar with an up button, for authorized users
 * only. onResume sends the user to login when no root folders are loaded.
 */
package com.elrovel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.elrovel.dev.R;
import com.elrovel.fragments.UploadFilesFragment;
import com.elrovel.model.RootFolder;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ActionBarUtils;

import java.util.ArrayList;

public class UploadFilesActivity extends BaseActivity{
	
	public final static String TAG = "uploadFiles";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Finishing before setContentView means nothing is built for an unauthorized user.
		if(!Settings.isUserAuthorized(UploadFilesActivity.this)) { finish(); return; }
		
		setContentView(R.layout.upload_files_activity);
		
		final ActionBar actionBar = getSupportActionBar();
		
		ActionBarUtils.initActionBarCustomView(this, actionBar, R.string.upload_files_page_title, true);
		
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		
	
		// The fragment is added only on a first start, because after recreation the fragment
		// manager restores the tagged instance.
		if(savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			fragmentTransaction.add(R.id.details, new UploadFilesFragment(), TAG);
			fragmentTransaction.commit();
		}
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
