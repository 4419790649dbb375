/*
 * Relative layout that hides its footer child whenever its height falls at least 128 pixels below
 * the tallest height it has had, and shows the footer again otherwise.
 */
package com.elrovel.customview;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.elrovel.dev.R;

public class FooterRelativeLayout extends RelativeLayout
{
	private int maxH = 0; 

    public FooterRelativeLayout(Context context)
    {
        super(context);
    }


    public FooterRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    public FooterRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        final RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);

        if (footer != null)
        {
        	// maxH starts at 0 and only ever grows. For example, a change from 1800 to 1000 gives
        	// maxH 1800 and a gap of 800, so the footer is hidden.
        	if (maxH < oldh)
        		maxH = oldh;
        	if (maxH < h)
        		maxH = h;

        	// Hide the footer while the layout is shrunk well below its largest height
        	if ((maxH - h) >= 128)
            {
                footer.setVisibility(View.GONE);
            }
            else
            {
                footer.setVisibility(View.VISIBLE);
            }
            // The redraw and relayout of the footer are posted as a message, so they run after
            // this size-change callback has returned.
            new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    footer.invalidate();
                    footer.requestLayout();

                    return true;
                }
            }).sendEmptyMessage(0);
        }
    }
}
