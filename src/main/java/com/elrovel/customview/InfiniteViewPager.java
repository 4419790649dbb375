package com.elrovel.customview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.elrovel.adapter.InfinitePagerAdapter;

/**
 * The Infinite PagerView
 */
public class InfiniteViewPager extends ViewPager {

	public InfiniteViewPager(final Context context) {
		super(context);
	}

	public InfiniteViewPager(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(final PagerAdapter adapter) {
		super.setAdapter(adapter);
		// Moves to the offset start as soon as the adapter is set.
		setCurrentItem(0);
	}

	@Override
	public void setCurrentItem(final int item) {
		// Without an adapter or items there is no page to move to, and the item is passed on as it
		// is. Else it is wrapped by the count before the offset is added.
		final int count = getAdapter() == null ? 0 : getAdapter().getCount();
		super.setCurrentItem(count == 0 ? item : getOffsetAmount() + (item % count));
	}

	/**
	 * Offset that moves the current item away from the start of the whole item range
	 */
	private int getOffsetAmount() {
		if (getAdapter() instanceof InfinitePagerAdapter) {
			final InfinitePagerAdapter infAdapter = (InfinitePagerAdapter) getAdapter();
			// For example, a real count of 4 gives an offset of 400, so a hundred full cycles lie
			// before the start item.
			return infAdapter.getRealCount() * 100;
		} else {
			return 0;
		}
	}
}
