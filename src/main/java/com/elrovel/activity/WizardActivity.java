/*
 * Hosts the wizard screen. It replaces the action bar's icon and title with a centered logo and,
 * on first creation, adds the first wizard page fragment into the details container.
 */
package com.elrovel.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrovel.dev.R;
import com.elrovel.fragments.WizardPageOneFragment;

public class WizardActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.wizard_activity);
    	final ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(null);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.logo, null);
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		// After recreation the fragment manager restores the existing page, so adding here only on
		// a fresh start keeps a second copy from being stacked.
		if (savedInstanceState == null) {
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		    // The tag lets this page be found later through the fragment manager.
		    ft.add(R.id.details, new WizardPageOneFragment(), "wizard_page_one");
		    ft.commit();
	    }
	}
}
