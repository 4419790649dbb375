package com.elrovel.activity;

import android.os.Bundle;

import com.elrovel.dev.R;
import com.elrovel.fragments.ChooseDestinationFragment;
import com.elrovel.utils.ActionBarUtils;

/**
 * Hosts ChooseDestinationFragment in R.id.details. Started with FILES_PATHS_TO_SHARE it picks the
 * folder to upload those files to; otherwise it picks the folder to move the selection to and
 * returns it as "folder_id".
 */
public class ChooseDestinationActivity extends BaseActivity {

	public enum ChooseDestinationType {
		ChooseDestinationTypeMove, ChooseDestinationTypeUpload
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_destination_activity);
		ActionBarUtils.initActionBarCustomView(this, getSupportActionBar(), R.string.choose_destination_activity_title, true);

		// The top level, the root-folder list, is added only on first creation; the FragmentManager
		// restores the levels after recreation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.details, new ChooseDestinationFragment(), "choose_destination").commit();
		}
	}

	public ChooseDestinationType getChooseDestinationType() {
		if (getIntent().hasExtra(SplashScreenActivity.FILES_PATHS_TO_SHARE)) {
			return ChooseDestinationType.ChooseDestinationTypeUpload;
		}
		return ChooseDestinationType.ChooseDestinationTypeMove;
	}
}
