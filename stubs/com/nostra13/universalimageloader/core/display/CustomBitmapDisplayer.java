// Stand-in for the displayer CustomBitmapDisplayer of the Universal Image Loader build this project
// used, written for this project from its callers (OfflineGridAdapter, OfflineListAdapter).
package com.nostra13.universalimageloader.core.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

/**
 * Cross-fades from the given drawable (the callers' file-type icon, also their stub image) to the
 * loaded bitmap over the given milliseconds.
 */
public class CustomBitmapDisplayer implements BitmapDisplayer {

	private final int durationMillis;
	private final Drawable placeholder;
	private final Context context;

	public CustomBitmapDisplayer(int durationMillis, Drawable placeholder, Context context) {
		this.durationMillis = durationMillis;
		this.placeholder = placeholder;
		this.context = context;
	}

	@Override
	public void display(Bitmap bitmap, ImageView imageView) {
		TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
				placeholder, new BitmapDrawable(context.getResources(), bitmap) });
		transition.setCrossFadeEnabled(true);
		imageView.setImageDrawable(transition);
		transition.startTransition(durationMillis);
	}
}
