package com.elrovel.utils;

import android.content.Context;
import android.support.v7.app.ActionBar;

import com.elrovel.dev.R;

public class ActionBarUtils {
	
	public static void initActionBarCustomView(final Context context, final ActionBar actionBar,
			final int titleID, final boolean enableBackButton) {
		// NOTE: Set the custom ActionBar logo
		actionBar.setIcon(R.drawable.logo_small);
        actionBar.setTitle(context.getString(titleID));
        
		// NOTE: Give the app icon in the ActionBar a back button funcionality
		if(enableBackButton) {
			// Shows the icon and marks it as up navigation; the caller must still handle the home
			// item click to go back.
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
	}

}
