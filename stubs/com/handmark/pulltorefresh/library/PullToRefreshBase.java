// Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase, written for this project from its callers.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

/**
 * A vertical layout with a progress indicator above the refreshable list. A downward drag that
 * starts while the list is at its top starts a refresh once it passes a short distance.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        PULL_FROM_START, MANUAL_REFRESH_ONLY
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T refreshableView;
    private final FrameLayout content;
    private final ProgressBar indicator;
    private final int touchSlop;
    private final float pullDistance;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private boolean refreshing;
    private boolean pulling;
    private float startY = Float.NaN;
    private View emptyView;

    /** The inner view takes the layout's attributes (numColumns, divider, ...) and an id of its own. */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, 0);
        indicator = new ProgressBar(context);
        indicator.setVisibility(GONE);
        addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.generateViewId());
        content = new FrameLayout(context);
        content.addView(refreshableView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        indicator.setVisibility(GONE);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
    }

    /** The inner view follows, so its visibility tells whether this list is shown. */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        refreshableView.setVisibility(visibility);
    }

    public void setAdapter(ListAdapter adapter) {
        list().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        list().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        list().setOnScrollListener(listener);
    }

    /** The view is shown over the list while the adapter is empty; null removes it. */
    public void setEmptyView(View view) {
        if (emptyView != null) {
            content.removeView(emptyView);
        }
        emptyView = view;
        if (view != null) {
            content.addView(view);
        }
        list().setEmptyView(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    /** Returns true once the drag is a pull, so that the rest of the gesture comes here. */
    private boolean track(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pulling = false;
                startY = mode == Mode.PULL_FROM_START && !refreshing && isAtTop() ? event.getY() : Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - startY;
                pulling |= dy > touchSlop;
                if (dy > pullDistance) {
                    startY = Float.NaN;
                    refreshing = true;
                    indicator.setVisibility(VISIBLE);
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh(this);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = Float.NaN;
                break;
        }
        return pulling;
    }

    private boolean isAtTop() {
        AbsListView list = list();
        return list.getVisibility() != VISIBLE || list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private AbsListView list() {
        return (AbsListView) refreshableView;
    }
}
