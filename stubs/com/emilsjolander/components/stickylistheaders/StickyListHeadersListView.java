// Stand-in for com.emilsjolander.components.stickylistheaders.StickyListHeadersListView, written for this project from its callers.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that shows a StickyListHeadersAdapter's header above the first row of each run of
 * equal header ids, and keeps the header of the top row drawn at the top while scrolling.
 * Positions and row tags are the adapter's own.
 */
public class StickyListHeadersListView extends ListView {

    private StickyListHeadersAdapter sections;
    private View stickyHeader;
    private boolean drawingListUnderStickyHeader = true;

    /**
     * Only the two-argument constructor exists in this stub, so the view can be built from a
     * layout inflater but not from code with just a Context, unlike the library's class, which
     * also offers a Context-only constructor and one that takes a default style.
     */
    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawingListUnderStickyHeader(boolean drawingListUnderStickyHeader) {
        this.drawingListUnderStickyHeader = drawingListUnderStickyHeader;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        sections = adapter instanceof StickyListHeadersAdapter ? (StickyListHeadersAdapter) adapter : null;
        stickyHeader = null;
        super.setAdapter(sections == null ? adapter : new SectionRows(sections));
    }

    private boolean startsSection(int position) {
        return position == 0 || sections.getHeaderId(position) != sections.getHeaderId(position - 1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int first = getFirstVisiblePosition();
        int top = getPaddingTop();
        if (sections == null || getChildCount() == 0 || (startsSection(first) && getChildAt(0).getTop() >= top)) {
            super.dispatchDraw(canvas);
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        stickyHeader = sections.getHeaderView(first, stickyHeader, this);
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int height = stickyHeader.getMeasuredHeight();
        stickyHeader.layout(0, 0, width, height);
        // The next section's header pushes this one up.
        for (int i = 1; i < getChildCount(); i++) {
            if (startsSection(first + i)) {
                top = Math.min(top, getChildAt(i).getTop() - height);
                break;
            }
        }
        canvas.save();
        if (!drawingListUnderStickyHeader) {
            canvas.clipRect(0, top + height, getWidth(), getHeight());
        }
        super.dispatchDraw(canvas);
        canvas.restore();
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /** A row with its section's header above it; it reports the row's tag as its own. */
    private static class SectionRow extends LinearLayout {
        private View header;
        private View item;

        SectionRow(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }

        private View swap(View old, View now, int index) {
            if (old != now) {
                if (old != null) {
                    removeView(old);
                }
                addView(now, index);
            }
            return now;
        }

        @Override
        public Object getTag() {
            return item.getTag();
        }
    }

    /** Passes everything to the adapter and puts each row in a SectionRow. */
    private class SectionRows extends BaseAdapter {
        private final StickyListHeadersAdapter adapter;

        SectionRows(StickyListHeadersAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SectionRow row = convertView instanceof SectionRow ? (SectionRow) convertView : new SectionRow(getContext());
            if (startsSection(position)) {
                row.header = row.swap(row.header, adapter.getHeaderView(position, row.header, row), 0);
                // Taps on the header do not click the row below it.
                row.header.setClickable(true);
                row.header.setVisibility(VISIBLE);
            } else if (row.header != null) {
                row.header.setVisibility(GONE);
            }
            row.item = row.swap(row.item, adapter.getView(position, row.item, parent), row.header == null ? 0 : 1);
            return row;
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
        public boolean hasStableIds() {
            return adapter.hasStableIds();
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
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
