/*
 * Gallery image view whose clone copies the drawable, scale type, tag and background into a new
 * view.
 */
package com.elrovel.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

public class GalleryCloneableView extends PSCloneableView{

	public GalleryCloneableView(Context context) {
		super(context);
	}

	@SuppressLint("NewApi")
	@Override
	public PSCloneableView clone() {
		GalleryCloneableView imageView = new GalleryCloneableView(getContext());
        imageView.setImageDrawable(getDrawable());
        imageView.setScaleType(getScaleType());
        // The id is a random number from 0 to 9999, so two clones can get the same id.
        imageView.setId((int) (Math.random() * 10000));
        imageView.setTag(getTag());
        // setBackground exists only from Jelly Bean on, so older systems use
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            imageView.setBackgroundDrawable(this.getBackground());
        else
            imageView.setBackground(this.getBackground());

        return imageView;
	}

}
