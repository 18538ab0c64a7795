package com.sysatra.lithiumplayer.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * Grid view that shows header views above its items. Each header fills a whole row: it takes
 * the first position of the row and the other positions of the row stay empty, so the wrapped
 * adapter's items start at getHeaderViewCount() * getNumColumns().
 */
public class HeaderGridView extends GridView {

	private final ArrayList<HeaderCell> headers = new ArrayList<HeaderCell>();

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Headers added after an adapter was set wrap that adapter again.
	 */
	public void addHeaderView(View view) {
		headers.add(new HeaderCell(getContext(), view));
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			setAdapter(adapter instanceof HeaderAdapterWrapper ?
					((HeaderAdapterWrapper) adapter).getWrappedAdapter() : adapter);
		}
	}

	public int getHeaderViewCount() {
		return headers.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headers.size() > 0 && adapter != null) {
			super.setAdapter(new HeaderAdapterWrapper(this, adapter));
		} else {
			super.setAdapter(adapter);
		}
	}

	/**
	 * The number of columns is known only after the first measure; until then a row is one
	 * position wide.
	 */
	int getColumnsPerRow() {
		int columns = getNumColumns();
		return columns > 0 ? columns : 1;
	}

	/**
	 * Holds a header view and stretches it over the full width of the grid.
	 */
	private class HeaderCell extends FrameLayout {

		private final ArrayList<View> fillers = new ArrayList<View>();

		HeaderCell(Context context, View header) {
			super(context);
			addView(header);
		}

		/**
		 * The cell of the given column (from 1) beside this header, made once and kept, as the
		 * header itself is.
		 */
		View getFiller(int column) {
			while (fillers.size() < column) {
				fillers.add(new HeaderRowFiller(getContext(), this));
			}
			return fillers.get(column - 1);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth()
					- HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of a header's row; invisible, as high as its header.
	 */
	private static class HeaderRowFiller extends View {

		private final View header;

		HeaderRowFiller(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	/**
	 * Adapter that the grid holds while it has headers: the header rows first, then the wrapped
	 * adapter's items.
	 */
	public static class HeaderAdapterWrapper implements WrapperListAdapter {

		private final HeaderGridView grid;
		private final ListAdapter adapter;

		HeaderAdapterWrapper(HeaderGridView grid, ListAdapter adapter) {
			this.grid = grid;
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		private int getHeaderPositions() {
			return grid.headers.size() * grid.getColumnsPerRow();
		}

		@Override
		public int getCount() {
			return getHeaderPositions() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int headerPositions = getHeaderPositions();
			return position < headerPositions ? null : adapter.getItem(position - headerPositions);
		}

		@Override
		public long getItemId(int position) {
			int headerPositions = getHeaderPositions();
			return position < headerPositions ? -1 : adapter.getItemId(position - headerPositions);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int headerPositions = getHeaderPositions();
			if (position < headerPositions) {
				HeaderCell header = grid.headers.get(position / grid.getColumnsPerRow());
				int column = position % grid.getColumnsPerRow();
				return column == 0 ? header : header.getFiller(column);
			}
			return adapter.getView(position - headerPositions, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// Header cells are kept by the grid, like a list's headers, and never recycled.
			return position < getHeaderPositions() ?
					ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - getHeaderPositions());
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			int headerPositions = getHeaderPositions();
			return position >= headerPositions && adapter.isEnabled(position - headerPositions);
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
