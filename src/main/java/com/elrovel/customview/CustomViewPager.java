/*
 * View pager that lets an ImageViewTouch child decide whether horizontal drags scroll the image
 * instead of changing the page.
 */
package com.elrovel.customview;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.elrovel.customview.imageviewzoom.ImageViewTouch;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y){
        if(v instanceof ImageViewTouch){
            // The drag delta is negated before it is handed to the image view.
            return ((ImageViewTouch) v).canScroll(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
    
}
