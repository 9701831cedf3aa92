// Stand-in for de.codecrafters.tableview.SortableTableView (SortableTableView library, not served by the
// registry): a vertical LinearLayout with a header row (from the header adapter, which also gives the column
// count) and, in a ScrollView, one row per data item. A tap on a header with a comparator sorts by that column,
// ascending, and a second tap on the same header reverses it.
package de.codecrafters.tableview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class SortableTableView<T> extends LinearLayout {
    private final LinearLayout mHeaderRow;
    private final LinearLayout mRows;
    private final Map<Integer, Comparator<T>> mComparators = new HashMap<>();
    private SimpleTableHeaderAdapter mHeaderAdapter;
    private TableDataAdapter<T> mDataAdapter;
    private int mSortedColumn = -1;
    private boolean mAscending;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            renderRows();
        }
    };

    public SortableTableView(Context context) {
        this(context, null);
    }

    public SortableTableView(Context context, AttributeSet attributes) {
        super(context, attributes);
        setOrientation(VERTICAL);
        mHeaderRow = new LinearLayout(context);
        mRows = new LinearLayout(context);
        mRows.setOrientation(VERTICAL);
        addView(mHeaderRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(mRows);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void setHeaderAdapter(SimpleTableHeaderAdapter headerAdapter) {
        mHeaderAdapter = headerAdapter;
        mHeaderRow.removeAllViews();
        for (int column = 0; column < headerAdapter.getColumnCount(); column++) {
            final int sortColumn = column;
            View header = headerAdapter.getHeaderView(column, mHeaderRow);
            header.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortByColumn(sortColumn);
                }
            });
            mHeaderRow.addView(header, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        renderRows();
    }

    public void setDataAdapter(TableDataAdapter<T> dataAdapter) {
        if (mDataAdapter != null)
            mDataAdapter.unregisterDataSetObserver(mObserver);
        mDataAdapter = dataAdapter;
        dataAdapter.registerDataSetObserver(mObserver);
        renderRows();
    }

    public void setColumnComparator(int columnIndex, Comparator<T> comparator) {
        mComparators.put(columnIndex, comparator);
    }

    /**
     * No sort-state arrow is drawn in the header here, unlike the library, which shows each
     * sortable column's sort state beside its title.
     */
    private void sortByColumn(int column) {
        Comparator<T> comparator = mComparators.get(column);
        if (comparator == null || mDataAdapter == null)
            return;
        mAscending = column != mSortedColumn || !mAscending;
        mSortedColumn = column;
        mDataAdapter.sort(mAscending ? comparator : Collections.reverseOrder(comparator));
    }

    /**
     * Each data change rebuilds every row view and stacks them all in a ScrollView, unlike the
     * library, which shows its rows in a ListView that reuses row views.
     */
    private void renderRows() {
        mRows.removeAllViews();
        if (mHeaderAdapter == null || mDataAdapter == null)
            return;
        for (int row = 0; row < mDataAdapter.getCount(); row++) {
            LinearLayout rowView = new LinearLayout(getContext());
            for (int column = 0; column < mHeaderAdapter.getColumnCount(); column++)
                rowView.addView(mDataAdapter.getCellView(row, column, rowView), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mRows.addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }
}
