/*
 * Shows a welcome screen, replacing the action bar's icon and title with a centered logo view. Its
 * start button opens LoginOAuthWebviewActivity and forwards every extra of the intent that
 * launched this activity.
 */
package com.elrovel.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elrovel.dev.R;

public class WelcomePageActivity extends BaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ActionBar actionBar = getSupportActionBar();		
		actionBar.setIcon(null);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View customView = inflater.inflate(R.layout.logo, null);
		// The logo is inflated without a parent, so explicit wrap-content params with center
		// gravity place it in the bar.
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		
		setContentView(R.layout.welcome_page_activity);
		Button startButton = (Button) findViewById(R.id.welcome_page_start_button);
		startButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.welcome_page_start_button) {
			// putExtras copies the launching intent's extras, so whatever this screen received
			// passes on to the login screen.
			startActivity(new Intent(this, LoginOAuthWebviewActivity.class).putExtras(getIntent()));
		}
	}
}
