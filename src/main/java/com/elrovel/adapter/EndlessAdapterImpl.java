package com.elrovel.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;

import com.elrovel.model.IItemsReadyListener;

/**
 * Wraps an adapter and, while more pages exist, adds a pending row after its items. When that row
 * is shown the listener is asked for more items, once, until onItemsReady reports the next page.
 * Positions below the wrapped count map straight through; the pending row is no item and has no tag.
 */
public class EndlessAdapterImpl extends BaseAdapter implements IItemsReadyListener {

    public interface NeedMoreItemsListener {
        void needMoreItems();
    }

    protected final Context context;
    protected final android.widget.ListAdapter wrapped;
    private final NeedMoreItemsListener listener;
    private boolean more;
    private boolean requested;
    private boolean runInBackground;

    public EndlessAdapterImpl(Context context, android.widget.ListAdapter wrapped, NeedMoreItemsListener listener) {
        this.context = context;
        this.wrapped = wrapped;
        this.listener = listener;
        wrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** True asks for more items on a thread of its own instead of while the pending row is drawn. */
    public void setRunInBackground(boolean runInBackground) {
        this.runInBackground = runInBackground;
    }

    /** A page has arrived (or loading failed, with false): more tells whether another one exists. */
    @Override
    public void onItemsReady(boolean more) {
        this.more = more;
        requested = false;
        notifyDataSetChanged();
    }

    protected boolean isPending(int position) {
        return position >= wrapped.getCount();
    }

    @Override
    public int getCount() {
        return wrapped.getCount() + (more ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return isPending(position) ? null : wrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isPending(position) ? -1 : wrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return wrapped.hasStableIds();
    }

    @Override
    public int getViewTypeCount() {
        return wrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : wrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isPending(position) && wrapped.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isPending(position)) {
            return wrapped.getView(position, convertView, parent);
        }
        if (!requested) {
            requested = true;
            if (runInBackground) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        listener.needMoreItems();
                    }
                }).start();
            } else {
                listener.needMoreItems();
            }
        }
        return getPendingView();
    }

    protected View getPendingView() {
        return new ProgressBar(context);
    }
}
