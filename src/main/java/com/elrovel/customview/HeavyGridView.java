package com.elrovel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class HeavyGridView extends GridView {
	public HeavyGridView(final Context context) {
		super(context);
	}

	public HeavyGridView(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeavyGridView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	boolean expanded = false;

	public boolean isExpanded() {
		return expanded;
	}

	// When expanded, the grid measures its full content height instead of scrolling
	@Override
	public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

		// The size is shifted right by two because the top two bits of a MeasureSpec hold the
		// mode.
		if (isExpanded()) {
			// Calculate an unbounded-in-practice AT_MOST height spec
			final int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

			// Call the superclass onMeasure with the new expanded spec
			super.onMeasure(widthMeasureSpec, expandSpec);

			// Update the layout parameters so that the parent wraps the GridView correctly
			final ViewGroup.LayoutParams params = getLayoutParams();
			// Layout params must already be set here, since a null getLayoutParams() would throw.
			params.height = getMeasuredHeight();
		} else {
			// Use regular MeasureSpecs
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Takes effect on the next measure pass, because no relayout is requested here.
	 */
	public void setExpanded(final boolean expanded) {
		this.expanded = expanded;
	}
}
