/*
 * Shows the offline helper's status message in a child text view while attached. Attaching finds
 * the text view, then registers this view as a weak listener. Detaching unregisters it, and update
 * pulls the current status on demand.
 */
package com.elrovel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrovel.application.ElrovelApplication;
import com.elrovel.dev.R;
import com.elrovel.service.OfflineHelper;

public class OfflineStatusView extends RelativeLayout implements OfflineHelper.OnOfflineResultListener {

	/**
	 * Null until attach or update finds it; results that arrive before then are ignored.
	 */
	private TextView statusTextView;

	public OfflineStatusView(final Context context) {
		super(context);
	}

	public OfflineStatusView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public OfflineStatusView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		initSubViews();
		super.onAttachedToWindow();
		ElrovelApplication.getApplication().getOfflineHelper().addWeakListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onFinish();
	}

	public void initSubViews() {
		this.statusTextView = (TextView) findViewById(R.id.offline_status_textview);
	}

	public void onFinish() {
		ElrovelApplication.getApplication().getOfflineHelper().removeWeakListener(this);
	}

	@Override
	public void onOfflineResult(final int state, final String message) {
		if (statusTextView != null) {
			// Results with state -4 leave the current text in place.
			if (state != -4)
				statusTextView.setText(message);
		}
	}

	/**
	 * Update the offline view
	 */
	public void update() {
		// Lets update work before the view has been attached.
		if (statusTextView == null) {
			initSubViews();
		}
		final OfflineHelper oh = ElrovelApplication.getApplication().getOfflineHelper();
		onOfflineResult(oh.getOfflineStatus(), oh.getOfflineStatusMessage());
	}

}
