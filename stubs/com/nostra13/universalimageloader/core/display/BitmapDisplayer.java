// Stand-in for Universal Image Loader's BitmapDisplayer, written for this project.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Puts a loaded bitmap into its view; called on the main thread. */
public interface BitmapDisplayer {

	void display(Bitmap bitmap, ImageView imageView);
}
