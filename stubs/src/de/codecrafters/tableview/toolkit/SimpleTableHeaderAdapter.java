// Stand-in for de.codecrafters.tableview.toolkit.SimpleTableHeaderAdapter (SortableTableView library, not
// served by the registry): one text header per column.
package de.codecrafters.tableview.toolkit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SimpleTableHeaderAdapter {
    private final Context mContext;
    private final String[] mHeaders;

    public SimpleTableHeaderAdapter(Context context, int... headerStringResources) {
        mContext = context;
        mHeaders = new String[headerStringResources.length];
        for (int i = 0; i < mHeaders.length; i++)
            mHeaders[i] = context.getString(headerStringResources[i]);
    }

    public int getColumnCount() {
        return mHeaders.length;
    }

    /**
     * Builds a new TextView on each call and ignores parentView; unlike the library class, this
     * stub has no setters for text size, color or padding.
     */
    public View getHeaderView(int columnIndex, ViewGroup parentView) {
        TextView textView = new TextView(mContext);
        textView.setText(mHeaders[columnIndex]);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setPadding(20, 30, 20, 30);
        return textView;
    }
}
