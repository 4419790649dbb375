package com.elrovel.customview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An adapter that handles creation of header views.
 * 
 * Subclasses of the adapter should be able to handle creation of normal views
 * and NOT worry about the headers
 * 
 */
public class GridNiceHeadersBaseAdapterWrapper extends BaseAdapter {
	/**
	 * Blank cell that pads a group's last row and the rest of a header row.
	 */
	protected class FillerView extends View {

		public FillerView(Context context) {
			super(context);
		}

		public FillerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public FillerView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

	}

	/**
	 * Holds the real header view in its tag and takes that header's height.
	 */
	protected class HeaderFillerView extends FrameLayout {
		private int headerWidth;

		public HeaderFillerView(Context context) {
			super(context);
		}

		public HeaderFillerView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public HeaderFillerView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setHeaderWidth(int headerWidth) {
			this.headerWidth = headerWidth;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			View embeddedHeader = (View) getTag();
			if (embeddedHeader != null) {
				// The header is measured only once, at the grid's full width with unbounded
				// height.
				if (embeddedHeader.getMeasuredHeight() == 0) {
					embeddedHeader.measure(
							MeasureSpec.makeMeasureSpec(headerWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED));
				}
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
						embeddedHeader.getMeasuredHeight());
			}
		}
	}

	/**
	 * mPosition is a delegate position, POSITION_FILLER or POSITION_HEADER; mHeader is the group
	 * index.
	 */
	protected class Position {
		protected int mPosition;
		protected int mHeader;

		protected Position(int position, int header) {
			this.mPosition = position;
			this.mHeader = header;
		}
	}

	/**
	 * Wraps the views created by the delegate adapter so that every view in a
	 * row can be measured to the height of its tallest sibling.
	 */
	protected class ReferenceView extends FrameLayout {
		private boolean forceMeasureDisabled;
		private int numColumns;
		private int position;
		private View[] rowSiblings;

		public ReferenceView(Context context) {
			super(context);
		}

		public ReferenceView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@TargetApi(11)
		public ReferenceView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * Tags go to and come from the wrapped child, so callers see the delegate's tags; a child
		 * at index 0 is required.
		 */
		@Override
		public Object getTag() {
			return getChildAt(0).getTag();
		}

		@Override
		public Object getTag(int id) {
			return getChildAt(0).getTag(id);
		}

		public View getView() {
			return getChildAt(0);
		}

		public void setNumColumns(int numColumns) {
			this.numColumns = numColumns;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		@SuppressLint("NewApi")
		public void setRowSiblings(View[] siblings) {
			this.rowSiblings = siblings;
		}

		@Override
		public void setTag(int key, Object tag) {
			getChildAt(0).setTag(key, tag);
		}

		@Override
		public void setTag(Object tag) {
			getChildAt(0).setTag(tag);
		}

		// Calls measure() on each of its row view siblings to
		// make sure that they grow themselves to an acceptable height.
		private void forceRowMeasurement(int parentWidthMeasureSpec,
				int parentHeightMeasureSpec) {
			// If we are currently forcing the row measurement then other calls
			// to this method should be ignored in order to prevent recursion
			if (forceMeasureDisabled)
				return;

			forceMeasureDisabled = true;

			for (View sibling : rowSiblings) {
				sibling.measure(parentWidthMeasureSpec, parentHeightMeasureSpec);
			}

			forceMeasureDisabled = false;
		}

		@Override
		protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
			return new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			if (numColumns == 1 || rowSiblingsViews == null)
				return;

			// The first cell of a row measures every sibling, so all heights are known before
			// comparing.
			if (position % numColumns == 0)
				forceRowMeasurement(widthMeasureSpec, heightMeasureSpec);

			int maxChildHeight = getMeasuredHeight();

			for (View sibling : rowSiblings) {
				if (sibling != null) {
					maxChildHeight = Math.max(maxChildHeight,
							sibling.getMeasuredHeight());
				}
			}

			// A second measure runs only when a sibling is taller, pinning this cell to that
			// height exactly.
			if (maxChildHeight == getMeasuredHeight())
				return;

			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					maxChildHeight, MeasureSpec.EXACTLY));
		}
	}

	protected class HeaderHolder {
		protected View mHeaderView;
	}

	protected static final int ID_FILLER = -2;
	protected static final int ID_HEADER = -1;

	protected static final int POSITION_FILLER = -1;
	protected static final int POSITION_HEADER = -2;
	protected static final int VIEW_TYPE_FILLER = 0;

	protected static final int VIEW_TYPE_HEADER = 1;
	private int count;
	private boolean currentlySizingRow;
	private final Context context;
	public final GridNiceHeadersBaseAdapter delegate;
	/**
	 * Counts are recomputed before observers are told of a change; invalidation drops cached
	 * headers.
	 */
	private DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			updateCount();
			GridNiceHeadersBaseAdapterWrapper.this.notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			headerCache.clear();
			GridNiceHeadersBaseAdapterWrapper.this
					.notifyDataSetInvalidated();
		}
	};
	private final int numViewTypes = 2;

	private final List<View> headerCache = new ArrayList<View>();

	private int numberColumns = 1;

	private View[] rowSiblingsViews;

	private GridNiceHeadersGridView gridView;

	/**
	 * Constructor
	 * 
	 * @param delegate
	 */
	public GridNiceHeadersBaseAdapterWrapper(Context context, GridNiceHeadersGridView gridView, GridNiceHeadersBaseAdapter delegate) {
		this.context = context;
		this.delegate = delegate;
		this.gridView = gridView;
		delegate.registerDataSetObserver(dataSetObserver);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// All of our fillers, and headers are not enabled
		// check more fine grain in isEnabled(int)
		return false;
	}

	/**
	 * Each group takes its items, padding to a full row and one full header row: 3 columns, 7
	 * items gives 7 + 2 + 3 = 12.
	 */
	@Override
	public int getCount() {

		count = 0;
		int numHeaders = delegate.getCountHeaders();
		// Without headers the delegate's count is used unchanged.
		if (numHeaders == 0)
			return delegate.getCount();
		
		for (int i = 0; i < numHeaders; ++i) {
			count += delegate.getCountForHeader(i);
			count += unFilledSpacesInHeaderGroup(i);
			count += numberColumns;
		}
		return count;
	}

	@Override
	public Object getItem(int itemPosition) throws ArrayIndexOutOfBoundsException {
		Position position = translatePosition(itemPosition);
		return position.mPosition == POSITION_FILLER
				|| position.mPosition == POSITION_HEADER ? null : delegate
				.getItem(position.mPosition);
	}

	@Override
	public long getItemId(int itemPosition) {
		Position position = translatePosition(itemPosition);
		// Headers get ID_HEADER and fillers ID_FILLER, never a delegate id.
		return position.mPosition == POSITION_HEADER ? ID_HEADER
				: (position.mPosition == POSITION_FILLER ? ID_FILLER : delegate
						.getItemId(position.mPosition));
	}

	@Override
	public int getItemViewType(int itemPosition) {
		Position position = translatePosition(itemPosition);

		// A header view
		if (position.mPosition == POSITION_HEADER)
			return VIEW_TYPE_HEADER;

		if (position.mPosition == POSITION_FILLER)
			return VIEW_TYPE_FILLER;

		int itemViewType = delegate.getItemViewType(position.mPosition);

		// The listView will never recycle if a -1 is returned
		if (itemViewType == android.widget.AdapterView.ITEM_VIEW_TYPE_IGNORE)
			return itemViewType;

		// Add the headerIndex and fillerIndex types to the viewType returned
		// from the delegate
		return numViewTypes + itemViewType;
	}

	@Override
	/**
	 * This adapter doesn't really wrap the delegates list of views per se, but instead makes calls to this wrappers and the delegates corresponding
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View wrapped = convertView;
		ReferenceView wrapper = null;
		if (convertView instanceof ReferenceView) {
			wrapper = (ReferenceView) convertView;
			wrapped = wrapper.getChildAt(0);
		}

		Position positionTranslated = translatePosition(position);

		// A header filler view
		if (positionTranslated.mPosition == POSITION_HEADER) {
			View headerFiller = getHeaderFillerView(
					positionTranslated.mHeader, wrapped, parent);
			// The header cell's id is its adapter position.
			headerFiller.setId(position);

			View fillerTag = (View) headerFiller.getTag();

			headerFiller.setTag(delegate.getHeaderView(
					positionTranslated.mHeader, fillerTag, parent));

			wrapped = headerFiller;
		} else if (positionTranslated.mPosition == POSITION_FILLER) {
			// Fillers have their own view type, so a recycled view here wraps a FillerView and the
			// cast holds.
			wrapped = getFillerView(wrapped, parent);
		} else {
			wrapped = delegate.getView(positionTranslated.mPosition, wrapped,
					parent);
		}
		// Create a wrapper that will hold the wrapped view so we are able to
		// capture the height of the wrapped view
		if (wrapper == null) {
			wrapper = new ReferenceView(context);
		}
		
		// The wrapper keeps only the newly built child.
		wrapper.removeAllViews();
		wrapper.addView(wrapped);
		wrapper.setPosition(position);
		wrapper.setNumColumns(numberColumns);
		
		// Remember this view as a sibling in its row
		rowSiblingsViews[position % numberColumns] = wrapper;
		// The first cell of a row builds the rest of the row: with 3 columns, position 6 also
		// builds 7 and 8. Those calls are never at a row start, so they do not recurse further.
		if (position % numberColumns == 0) {
			// At the beginning of a row, create the views of the rest of the row
			currentlySizingRow = true;
			for (int i = 1; i < rowSiblingsViews.length; ++i)
				rowSiblingsViews[i] = getView(position + i, null, parent);
			currentlySizingRow = false;
		}
		
		wrapper.setRowSiblings(rowSiblingsViews);
		// After the row's last cell, a new array is started, because this row's wrappers keep a
		// reference to the current one.
		if (!currentlySizingRow && ((position % numberColumns == numberColumns - 1) || position == getCount() - 1)) {
			initRowSiblings(numberColumns);
		}
		return wrapper;
	}

	@Override
	public int getViewTypeCount() {
		// Add two for filler and headerIndex
		return delegate.getViewTypeCount() + numViewTypes;
	}

	@Override
	public boolean hasStableIds() {
		return delegate.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return delegate.isEmpty();
	}

	@Override
	public boolean isEnabled(int itemPosition) {
		Position position = translatePosition(itemPosition);

		// A filler view --> should not be enabled
		return position.mPosition == POSITION_FILLER
				|| position.mPosition == POSITION_HEADER ? false : delegate
				.isEnabled(position.mPosition);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		delegate.registerDataSetObserver(observer);
	}

	/**
	 * Also resets the row sibling array to the new column count; call it before getView.
	 */
	public void setNumColumns(int numColumns) {
		this.numberColumns = numColumns;
		initRowSiblings(numColumns);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		delegate.unregisterDataSetObserver(observer);
	}

	private FillerView getFillerView(View convertView, ViewGroup parent) {
		FillerView fillerView = (FillerView) convertView;

		if (fillerView == null) {
			fillerView = new FillerView(context);
		}

		return fillerView;
	}

	private View getHeaderFillerView(int headerId, View headerFillerView,
			ViewGroup parent) {

		HeaderFillerView fillerView = (HeaderFillerView) headerFillerView;
		
		// A new header filler is always created instead of reusing the recycled one
		fillerView = new HeaderFillerView(context);
		
		// Uses the grid's current width, which is 0 before the grid is laid out.
		fillerView.setHeaderWidth(gridView.getWidth());

		return fillerView;
	}

	private void initRowSiblings(int numColumns) {
		rowSiblingsViews = new View[numColumns];
		Arrays.fill(rowSiblingsViews, null);
	}

	/**
	 * Fillers needed to complete the group's last row: 7 items in 3 columns gives 2, 6 items gives
	 * 0.
	 */
	private int unFilledSpacesInHeaderGroup(int header) {
		int unfilled = delegate.getCountForHeader(header) % numberColumns;
		return unfilled == 0 ? unfilled : numberColumns - unfilled;
	}

	/**
	 * Returns the group index of the position, not an id from the delegate.
	 */
	protected long getHeaderId(int position) {
		return translatePosition(position).mHeader;
	}

	protected View getHeaderView(int position, View convertView, ViewGroup parent) {
		if (delegate.getCountHeaders() == 0)
			return null;
		Position positionTranslated = translatePosition(position);

		// There is a header at this position, return it
		return delegate.getHeaderView(positionTranslated.mHeader, convertView,
				parent);
	}

	/**
	 * Maps a grid position to a delegate position with header rows and fillers removed. With 3
	 * columns and groups of 7 and 2: 0 is header 0, 1-2 fillers, 3-9 items 0-6, 10-11 fillers, 12
	 * header 1, 13-14 fillers, 15-16 items 7-8.
	 */
	protected Position translatePosition(int position) {
		int numHeaders = delegate.getCountHeaders();

		if (numHeaders == 0) {
			// Positions past the end become fillers, which is how getView fills a short last row.
			if (position >= delegate.getCount())
				return new Position(POSITION_FILLER, 0);
			return new Position(position, 0);
		}
		// Position in the delegate, with the header rows and fillers taken out
		int leftOver = position;

		for (int i = 0; i < numHeaders; ++i) {
			int countForHeader = delegate.getCountForHeader(i);

			if (position == 0)
				return new Position(POSITION_HEADER, i);

			// Position relative to the first item below the header row
			int positionInGroup = position - numberColumns;
			if (positionInGroup < 0)
				return new Position(POSITION_FILLER, i);

			leftOver -= numberColumns;
			if (positionInGroup < countForHeader)
				return new Position(leftOver, i);

			int overFlow = unFilledSpacesInHeaderGroup(i);
			// The fillers that complete the group's last row belong to this group.
			if (positionInGroup < countForHeader + overFlow)
				return new Position(POSITION_FILLER, i);
			leftOver -= overFlow;
			// position becomes relative to the next group's header row.
			position = positionInGroup - (countForHeader + overFlow);
		}

		// Positions past the last group are fillers.
		return new Position(POSITION_FILLER, numHeaders);
	}

	protected void updateCount() {

		count = 0;
		int numHeaders = delegate.getCountHeaders();
		if (numHeaders == 0)
			count = delegate.getCount();
		else
		for (int i = 0; i < numHeaders; ++i) {
			count += delegate.getCountForHeader(i);
			count += numberColumns;
		}
	}
}
