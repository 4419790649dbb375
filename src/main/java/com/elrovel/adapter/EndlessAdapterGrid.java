package com.elrovel.adapter;

import android.content.Context;

/**
 * The endless adapter of the thumbnails grid: the media grid's items, then a pending cell while
 * more pages are left.
 */
public class EndlessAdapterGrid extends EndlessAdapterImpl {

	public EndlessAdapterGrid(Context context, MediaGridAdapter wrapped, NeedMoreItemsListener listener) {
		super(context, wrapped, listener);
	}
}
