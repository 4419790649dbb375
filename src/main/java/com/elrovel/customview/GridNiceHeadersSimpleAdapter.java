package com.elrovel.customview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter that also gives a header view and a header ID for each item position.
 */
public interface GridNiceHeadersSimpleAdapter extends ListAdapter {
    
    /**
     * Return a new {@link View} containing the header that will be inserted into the grid.
     */
    public View getHeaderView(final int position, final View convertView, final ViewGroup parent);
    
    /**
     * Return an ID representing the header corresponding to the item passed in argument.
     */
    public long getHeaderId(final int position);
}
