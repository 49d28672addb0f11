// Stands in for velosmobile's SectionableAdapter: a list of rows, each a header and an item holder whose children are the cells of one section.
package velosmobile.utils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public abstract class SectionableAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int rowResID;
	private int headerID;
	private int itemHolderID;
	private int colCount;

	/**
	 * resizeMode is ignored here, so the column count is always the child count of the inflated
	 * row's item holder; velosmobile's adapter uses this mode to choose between stretching the
	 * cells and changing the column count to fit the width.
	 */
	public SectionableAdapter(LayoutInflater inflater, int rowLayoutID, int headerID, int itemHolderID, int resizeMode) {
		this.inflater = inflater;
		this.rowResID = rowLayoutID;
		this.headerID = headerID;
		this.itemHolderID = itemHolderID;
	}

	protected abstract int getDataCount();

	protected abstract int getSectionsCount();

	protected abstract int getCountInSection(int index);

	protected abstract int getTypeFor(int position);

	protected abstract String getHeaderForSection(int section);

	protected abstract void bindView(View convertView, int position);

	protected void onHeaderClick(String header) {
	}

	private int getColumnCount() {
		if (colCount == 0) {
			View row = inflater.inflate(rowResID, null, false);
			colCount = Math.max(1, ((ViewGroup) row.findViewById(itemHolderID)).getChildCount());
		}
		return colCount;
	}

	private int getRowsInSection(int section) {
		int cols = getColumnCount();
		return (getCountInSection(section) + cols - 1) / cols;
	}

	@Override
	public int getCount() {
		int rows = 0;
		for (int i = 0; i < getSectionsCount(); i++) {
			rows += getRowsInSection(i);
		}
		return rows;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(rowResID, parent, false);
		}
		int cols = getColumnCount();
		int section = 0;
		int rowInSection = position;
		int first = 0;
		while (rowInSection >= getRowsInSection(section)) {
			rowInSection -= getRowsInSection(section);
			first += getCountInSection(section);
			section++;
		}
		first += rowInSection * cols;
		int left = getCountInSection(section) - rowInSection * cols;

		TextView header = (TextView) row.findViewById(headerID);
		if (rowInSection == 0) {
			final String caption = getHeaderForSection(section);
			header.setVisibility(View.VISIBLE);
			header.setText(caption);
			header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onHeaderClick(caption);
				}
			});
		} else {
			header.setVisibility(View.GONE);
			header.setOnClickListener(null);
		}

		ViewGroup holder = (ViewGroup) row.findViewById(itemHolderID);
		for (int i = 0; i < holder.getChildCount(); i++) {
			View cell = holder.getChildAt(i);
			if (i < left) {
				cell.setVisibility(View.VISIBLE);
				bindView(cell, first + i);
			} else {
				cell.setVisibility(View.INVISIBLE);
			}
		}
		return row;
	}
}
