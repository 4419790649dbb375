// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshNiceGridView, written for this project from its callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.elrovel.customview.GridNiceHeadersGridView;

/** Pull-to-refresh around a GridNiceHeadersGridView. */
public class PullToRefreshNiceGridView extends PullToRefreshBase<GridNiceHeadersGridView> {

    public PullToRefreshNiceGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridNiceHeadersGridView createRefreshableView(Context context, AttributeSet attrs) {
        return new GridNiceHeadersGridView(context, attrs);
    }
}
