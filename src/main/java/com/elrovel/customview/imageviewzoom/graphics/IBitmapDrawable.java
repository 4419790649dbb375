/*
 * Contract for objects that can hand out a Bitmap.
 */
package com.elrovel.customview.imageviewzoom.graphics;

import android.graphics.Bitmap;

public interface IBitmapDrawable {
	public Bitmap getBitmap();
}
