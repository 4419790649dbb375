package com.elrovel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Endless horizontal strip of square PSCloneableView items. The items stay its direct children in
 * the order they were added, and a drag moves them round in a loop: an item that leaves one edge
 * comes back at the other, so the strip has no end while it is wider than the view.
 */
public class PSInfiniteScrollView extends ViewGroup {

	private final int touchSlop;
	private int offset;
	private float lastX;
	private boolean dragging;

	public PSInfiniteScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void addItem(PSCloneableView item) {
		addView(item);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? width / 4 : MeasureSpec.getSize(heightMeasureSpec);
		int side = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(side, side);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int side = b - t;
		int total = side * getChildCount();
		boolean loop = total > r - l;
		for (int i = 0; i < getChildCount(); i++) {
			int left = i * side + (loop ? offset : 0);
			if (loop) {
				// Keeps every item within [-side, total - side), which covers the view.
				left = ((left + side) % total + total) % total - side;
			}
			getChildAt(i).layout(left, 0, left + side, side);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging || Math.abs(event.getX() - lastX) > touchSlop) {
					dragging = true;
					offset += (int) (event.getX() - lastX);
					lastX = event.getX();
					requestLayout();
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragging) {
					performClick();
				}
				return true;
			default:
				return true;
		}
	}
}
