/*
 * Tracks requests sent to a BaseExecutor and passes their results to listeners that are held only
 * weakly. executeCommand can reuse a pending request with the same action. Otherwise prepareIntent
 * builds an Intent that carries a new non-negative id and a ResultReceiver bound to the helper's
 * handler, and runRequest records it as pending before giving it to the executor. A result that
 * arrives while its id is pending goes to every live listener, and a success or failure code ends
 * the request. cancelRequest drops the pending entry and sends a cancel intent with the same id.
 */
package com.elrovel.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.elrovel.config.Config;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class BaseExecutorHelper {
    /**
     * Each helper has its own. It holds the id of the request most recently prepared, which
     * runRequest reads back under the same lock.
     */
    private AtomicLong nextRequestId = new AtomicLong(0);

    private BaseExecutor executor;
    private List<WeakReference<OnServiceResultListener>> listeners = new CopyOnWriteArrayList<WeakReference<OnServiceResultListener>>();
    /**
     * Guarded by this helper's lock: requests come from any thread, results on the handler's.
     */
    private LongSparseArray<Intent> pendingRequests = new LongSparseArray<Intent>();
    private Context context;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * helper. Every ResultReceiver callback, and with it every listener call, runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Keeps the application context, so a short-lived context passed in is not retained by the
     * helper.
     */
    public BaseExecutorHelper(Context context, BaseExecutor executor) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
        this.executor = executor;
    }

    /**
     * Listeners are compared by identity, so adding the same object twice keeps a single entry.
     * Cleared references are skipped during the scan but are not pruned here.
     */
    public void addWeakListener(OnServiceResultListener listener) {
        if (listener == null) {
            return;
        }

        boolean listenerExist = false;
        for (WeakReference<OnServiceResultListener> weakListener : listeners) {
            if (weakListener.get() == null) {
                continue;
            }
            if (weakListener.get() == listener) {
                listenerExist = true;
                break;
            }
        }

        if (!listenerExist) {
            listeners.add(new WeakReference<OnServiceResultListener>(listener));
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so removing entries inside the loop does
     * not disturb it. Every reference to this listener is removed.
     */
    public void removeWeakListener(OnServiceResultListener listener) {
        if (listener == null) {
            return;
        }

        for (WeakReference<OnServiceResultListener> weakListener : listeners) {
            if (weakListener.get() == null) {
                continue;
            }
            if (weakListener.get() == listener) {
                listeners.remove(weakListener);
            }
        }
    }

    /**
     * True from the moment runRequest stores the intent until a success or failure result arrives
     * or the request is cancelled.
     */
    public synchronized boolean isPending(long requestId) {
        return pendingRequests.get(requestId) != null;
    }

    /**
     * Returns the request id. When searchForPendingRequests is true, the first pending intent with
     * an equal action is reused and the new params are dropped. For example, two logout calls made
     * while the first is still pending both return the first id.
     */
    public synchronized long executeCommand(String actionName, Bundle params, boolean searchForPendingRequests) {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "executeCommand:" + actionName);
        }

        if (searchForPendingRequests) {
            // search for pending requests
            for (int i = 0; i < pendingRequests.size(); i++) {
                long key = pendingRequests.keyAt(i);
                if (pendingRequests.get(key).getAction() != null && pendingRequests.get(key).getAction().equals(actionName)) {
                    if (Config.NEED_LOG) {
                        Log.d(getClass().getName(), "command is already exist, id:" + key);
                    }
                    return key;
                }
            }
        }

        Intent intent = prepareIntent(actionName);
        if (params != null) {
            intent.putExtras(params);
        }
        return runRequest(intent);
    }

    private synchronized Intent prepareIntent(String action) {
        // The id is the high 64 bits of a random UUID and is redrawn until the sign bit is clear,
        // so every id is zero or positive.
        nextRequestId.set(UUID.randomUUID().getMostSignificantBits());

        while (nextRequestId.get() < 0) {
            nextRequestId.set(UUID.randomUUID().getMostSignificantBits());
        }

        final long requestId = nextRequestId.get();

        final Intent intent = BaseExecutor.putRequestId(new Intent(context, BaseExecutorHelper.class), requestId);
        intent.setAction(action);
        // The receiver captures this request's id and intent, so each result is reported against
        // the request that produced it.
        intent.putExtra(Command.EXTRA_RESULT_RECEIVER, new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                // Results for a request that was cancelled or already finished are dropped without
                // reaching listeners.
                if (!isPending(requestId)) {
                    return;
                }

                for (WeakReference<OnServiceResultListener> weakRef : listeners) {
                    // An exception thrown by one listener is printed and the loop goes on, so the
                    // remaining listeners still get the result. References whose listener has been
                    // collected are pruned here.
                    try {
                        OnServiceResultListener listener = weakRef.get();
                        if (listener == null) {
                            listeners.remove(weakRef);
                            continue;
                        }
                        listener.onServiceResult(requestId, intent, resultCode, resultData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only these two codes end the request. Progress, paused, invalid-session and
                // other codes leave it pending, so later results for the same id still reach the
                // listeners.
                if (resultCode == Command.RESULT_SUCCESSFUL || resultCode == Command.RESULT_FAILURE) {
                    synchronized (BaseExecutorHelper.this) {
                        // Removal takes the helper's lock because requests can be added from other
                        // threads while this runs on the handler's thread.
                        pendingRequests.remove(requestId);
                    }
                }
            }
        });

        return intent;
    }

    private synchronized long runRequest(Intent intent) {
        // Pending before it is handed on, so a result that comes back at once is not dropped.
        pendingRequests.put(nextRequestId.get(), intent);
        // The executor is called while the helper's lock is still held, so no other request can
        // change nextRequestId before the id is returned.
        executor.executeIntent(intent);
        return nextRequestId.get();
    }

    /**
     * Removing the entry first makes the receiver ignore any results that arrive late. The cancel
     * intent is sent even for an id that is not pending.
     */
    public synchronized void cancelRequest(long requestId) {
        if (Config.NEED_LOG) {
            Log.d(getClass().getName(), "cancelRequest, requestId:" + requestId);
        }

        pendingRequests.remove(requestId);
        Intent cancelIntent = BaseExecutor.markedAsCancelIntent(new Intent(context, BaseExecutorHelper.class));
        cancelIntent = BaseExecutor.putRequestId(cancelIntent, requestId);
        executor.executeIntent(cancelIntent);
    }

}
