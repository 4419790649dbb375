/*
 * Presents a wrapped pager adapter as a near-endless run of pages. It reports Integer.MAX_VALUE
 * pages and maps each position back to the wrapped adapter with a modulo. Creating and destroying
 * pages pass through with the mapped position, and view matching passes through unchanged.
 */
package com.elrovel.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Endless pager over another pager adapter: page n shows the wrapped page n modulo its count.
 */
public class InfinitePagerAdapter extends PagerAdapter {

	private final PagerAdapter adapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
	}

	public int getRealCount() {
		return adapter.getCount();
	}

	@Override
	public int getCount() {
		// An empty wrapped adapter gives zero pages, so no page is requested and the modulo below
		// never divides by a zero count.
		return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// With 3 real pages, position 7 shows wrapped page 7 % 3 = 1.
		return adapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		adapter.destroyItem(container, position % getRealCount(), object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return adapter.isViewFromObject(view, object);
	}
}
