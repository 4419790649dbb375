/*
 * A ScrollView that stops intercepting a touch gesture once its accumulated horizontal movement
 * exceeds its vertical movement, so horizontally scrolling children keep such gestures.
 */
package com.elrovel.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView {

	private float xDistance, yDistance, lastX, lastY;

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				yDistance = 0;
				xDistance = 0;
				lastX = event.getX();
				lastY = event.getY();
				break;

			case MotionEvent.ACTION_MOVE:
				final float curX = event.getX();
				final float curY = event.getY();
				// Absolute steps add up from ACTION_DOWN: moves of (5,2) then (3,4) give 8 against
				// 6, so interception stops.
				xDistance += Math.abs(curX - lastX);
				yDistance += Math.abs(curY - lastY);
				lastX = curX;
				lastY = curY;
				// leave mostly horizontal gestures to the children
				if (xDistance > yDistance) {
					return false;
				}
		}
		return super.onInterceptTouchEvent(event);
	}
}
