/*
 * Image button that, on a long press, shows its toast text in a short Toast placed near the
 * button. The text comes from the toastText layout attribute or from either setter, and it is read
 * each time a long press happens.
 */
package com.elrovel.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elrovel.dev.R;

public class ActionButton extends ImageButton implements View.OnLongClickListener
{
    private String toastText;
	
	public ActionButton(Context context)
    {
        this(context, null);
    }
	
	public ActionButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.imageButtonStyle);
    }
	
	public ActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        // The listener is attached before the attributes are read, so the button reacts to long
        // presses even if it has no text.
        this.setOnLongClickListener(this);
        init(attrs);
    }
	
	private void init(AttributeSet attrs)
    {
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.ActionButton);
        // If the attribute is absent this is null, and long presses then show nothing until a
        // setter supplies text.
        toastText = a.getString(R.styleable.ActionButton_toastText);
        a.recycle();
    }
	
	public void setToastText(String text)
    {
        this.toastText = text;
    }
	
	public void setToastText(int resid)
    {
        if (this.getContext() != null)
        {
            this.toastText = this.getContext().getString(resid);
        }
    }

	@Override
	public boolean onLongClick(View v) {
		if (TextUtils.isEmpty(toastText))
        {
            // The press is still reported as handled when there is no text, so nothing else reacts
            // to it.
            return true;
        }

        int[] screenPos = new int[2];
        Rect displayFrame = new Rect();
        getLocationOnScreen(screenPos);
        getWindowVisibleDisplayFrame(displayFrame);

        Context context = getContext();
        int width = getWidth();
        int height = getHeight();
        int widthPixels = context.getResources().getDisplayMetrics().widthPixels;

        Toast cheatSheet = Toast.makeText(context, toastText, Toast.LENGTH_SHORT);
        // The offset is measured from the screen's right edge, so the toast's right edge lines up
        // with the button's centre. For example, with a screen 1080 wide, a button at x=900 and a
        // width of 100, the offset is 1080-900-50=130, putting the edge at x=950.
        cheatSheet.setGravity(Gravity.BOTTOM | Gravity.RIGHT, widthPixels - screenPos[0] - width / 2, height);
        cheatSheet.show();
		return true;
	}
}
