package com.elrovel.customview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.elrovel.customview.GridNiceHeadersBaseAdapterWrapper.HeaderFillerView;
import com.elrovel.customview.GridNiceHeadersBaseAdapterWrapper.ReferenceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid with section headers. An adapter set here is split into sections by runs of equal
 * GridNiceHeadersSimpleAdapter.getHeaderId (other adapters get no headers) and laid
 * out by GridNiceHeadersBaseAdapterWrapper: each section starts with a header row and ends with
 * fillers. The grid draws each header across its row and keeps the top section's header drawn at
 * the top. Click positions are grid positions, header rows and fillers included; cells report the
 * adapter's tags.
 */
public class GridNiceHeadersGridView extends GridView {

	private Sections sections;
	private GridNiceHeadersBaseAdapterWrapper wrapper;
	private int wrapperColumns;
	private View stickyHeader;

	public GridNiceHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (sections != null) {
			sections.release();
		}
		sections = adapter == null ? null : new Sections(adapter);
		wrapper = sections == null ? null : new GridNiceHeadersBaseAdapterWrapper(getContext(), this, sections);
		stickyHeader = null;
		if (wrapper != null) {
			wrapperColumns = Math.max(1, getNumColumns());
			wrapper.setNumColumns(wrapperColumns);
		}
		super.setAdapter(wrapper);
	}

	/** Header rows span all columns, so the wrapper learns the column count the grid settled on. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (wrapper != null && getNumColumns() > 0 && getNumColumns() != wrapperColumns) {
			wrapperColumns = getNumColumns();
			wrapper.setNumColumns(wrapperColumns);
			sections.notifyDataSetChanged();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (wrapper == null || getChildCount() == 0) {
			return;
		}
		// Top of the first header row that is wholly in view.
		int nextHeaderTop = Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof ReferenceView && ((ReferenceView) child).getView() instanceof HeaderFillerView) {
				drawHeader(canvas, (View) child.getTag(), child.getTop());
				if (child.getTop() >= getPaddingTop()) {
					nextHeaderTop = Math.min(nextHeaderTop, child.getTop());
				}
			}
		}
		if (nextHeaderTop > getPaddingTop()) {
			stickyHeader = wrapper.getHeaderView(getFirstVisiblePosition(), stickyHeader, this);
			if (stickyHeader != null) {
				// The next section's header pushes this one up.
				drawHeader(canvas, stickyHeader, Math.min(getPaddingTop(), nextHeaderTop - measure(stickyHeader)));
			}
		}
	}

	private int measure(View header) {
		if (header.getMeasuredWidth() != getWidth()) {
			header.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		}
		return header.getMeasuredHeight();
	}

	private void drawHeader(Canvas canvas, View header, int top) {
		header.layout(0, 0, getWidth(), measure(header));
		canvas.save();
		canvas.translate(0, top);
		header.draw(canvas);
		canvas.restore();
	}

	/** The adapter seen as sections: runs of positions with equal header ids. */
	private static class Sections extends BaseAdapter implements GridNiceHeadersBaseAdapter {
		private final ListAdapter adapter;
		private final List<Integer> starts = new ArrayList<Integer>();
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				split();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				split();
				notifyDataSetInvalidated();
			}
		};

		Sections(ListAdapter adapter) {
			this.adapter = adapter;
			split();
			adapter.registerDataSetObserver(observer);
		}

		void release() {
			adapter.unregisterDataSetObserver(observer);
		}

		private void split() {
			starts.clear();
			if (!(adapter instanceof GridNiceHeadersSimpleAdapter)) {
				return;
			}
			GridNiceHeadersSimpleAdapter simple = (GridNiceHeadersSimpleAdapter) adapter;
			for (int i = 0; i < adapter.getCount(); i++) {
				if (i == 0 || simple.getHeaderId(i) != simple.getHeaderId(i - 1)) {
					starts.add(i);
				}
			}
		}

		@Override
		public int getCountHeaders() {
			return starts.size();
		}

		@Override
		public int getCountForHeader(int header) {
			int end = header + 1 < starts.size() ? starts.get(header + 1) : adapter.getCount();
			return end - starts.get(header);
		}

		@Override
		public View getHeaderView(int header, View convertView, ViewGroup parent) {
			return ((GridNiceHeadersSimpleAdapter) adapter).getHeaderView(starts.get(header), convertView, parent);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return adapter.getView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}
	}
}
