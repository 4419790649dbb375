/*
 * Image view base whose subclasses must supply clone, returning a copy typed as PSCloneableView
 * rather than Object.
 */
package com.elrovel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class PSCloneableView extends ImageView {

	public PSCloneableView(final Context context) {
		super(context);
	}

	public PSCloneableView(final Context context, final AttributeSet attr) {
		super(context, attr);
	}

	/**
	 * Clone the view image
	 */
	@Override
	public abstract PSCloneableView clone();
}
