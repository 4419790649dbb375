package com.elrovel.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.elrovel.customview.GridNiceHeadersSimpleAdapter;

/**
 * The endless adapter with the wrapped adapter's sections. The pending cell joins the last
 * section, or forms the only one while the grid is empty.
 */
public class EndlessAdapterSectionedGrid extends EndlessAdapterImpl implements GridNiceHeadersSimpleAdapter {

	private final GridNiceHeadersSimpleAdapter sections;

	public EndlessAdapterSectionedGrid(Context context, GridNiceHeadersSimpleAdapter sections, NeedMoreItemsListener listener) {
		super(context, sections, listener);
		this.sections = sections;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		return sections.getHeaderView(itemPosition(position), convertView, parent);
	}

	@Override
	public long getHeaderId(int position) {
		return sections.getHeaderId(itemPosition(position));
	}

	/** The pending cell counts as the last item. */
	private int itemPosition(int position) {
		return Math.max(0, Math.min(position, sections.getCount() - 1));
	}
}
