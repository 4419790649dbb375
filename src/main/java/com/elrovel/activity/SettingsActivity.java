/*
 * Shows either the camera-upload settings or the main settings in the details container and saves
 * the one shown when the user goes back. Having the SHOW_CAMERA_UPLOADING_SETTINGS key in the
 * intent extras picks the camera screen, whatever its value. Unauthorized users are sent away in
 * onCreate, and onResume sends the user to login when no root folders are loaded.
 */
package com.elrovel.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.elrovel.config.Config;
import com.elrovel.dev.R;
import com.elrovel.fragments.CameraUploadSettingsFragment;
import com.elrovel.fragments.MainSettingsFragment;
import com.elrovel.model.RootFolder;
import com.elrovel.settings.Settings;
import com.elrovel.utils.ActionBarUtils;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
						
	public static final String SHOW_CAMERA_UPLOADING_SETTINGS = "show_camera_uploading_settings";

	public static final String CAMERA_UPLOADING_SETTINGS_FRAGMENT_TAG = "camera_uploading_settings";
	
	private static final String MAIN_SETTINGS_FRAGMENT_TAG = "main_settings";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// Finishing before setContentView means no layout or fragment is built for an unauthorized
		// user.
		if(!Settings.isUserAuthorized(SettingsActivity.this)) { finish(); return; }
		
		setContentView(R.layout.settings_page_activity);

		ActionBarUtils.initActionBarCustomView(this, getSupportActionBar(),
				R.string.settings_page_title, true);
		
		
		// After recreation the fragment manager restores the tagged fragment, so it is added only
		// on a first start to avoid a duplicate.
		if(savedInstanceState == null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			
			if (
					(getIntent() != null) && 
					(getIntent().getExtras() != null) && 
					(getIntent().getExtras().containsKey(SHOW_CAMERA_UPLOADING_SETTINGS))
			) {
				fragmentTransaction.add(R.id.details, new CameraUploadSettingsFragment(), CAMERA_UPLOADING_SETTINGS_FRAGMENT_TAG);
			} else {
				fragmentTransaction.add(R.id.details, new MainSettingsFragment(), MAIN_SETTINGS_FRAGMENT_TAG);
			}
			
			
			fragmentTransaction.commit();
		}
		
	}	
	
	public void onBackPressed() {		
		FragmentManager mgr = getSupportFragmentManager();
		// RESULT_OK is set only when the main settings fragment is found and saved; the
		// camera-settings path returns no result.
		if ( mgr.getBackStackEntryCount() == 0) {
			MainSettingsFragment mainSettingsFragment = 
					(MainSettingsFragment)mgr.findFragmentByTag(MAIN_SETTINGS_FRAGMENT_TAG);
			if (mainSettingsFragment!=null) {
				if (Config.NEED_LOG) Log.d(getClass().getName(), "main settings fragment save");
				mainSettingsFragment.save();
				setResult(RESULT_OK);
			} else {
				// try camera upload settings
				saveCameraUploadSettings();
			}
		} else {
			// try camera upload settings
			saveCameraUploadSettings();
		}
		
		// Saving happens before super.onBackPressed, while the fragment is still found by its tag.
		super.onBackPressed();
	}

	private void saveCameraUploadSettings() {
		FragmentManager mgr = getSupportFragmentManager();
		CameraUploadSettingsFragment cameraSettingsFragment = 
				(CameraUploadSettingsFragment)mgr.findFragmentByTag(CAMERA_UPLOADING_SETTINGS_FRAGMENT_TAG);
		// Does nothing when no camera-settings fragment is present.
		if (cameraSettingsFragment!=null) {
			if (Config.NEED_LOG) Log.d(getClass().getName(), "main settings fragment save");
			cameraSettingsFragment.save();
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
