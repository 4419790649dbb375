/*
 * Converts dp to pixels by multiplying by the display density and truncating; 10 dp at density 1.5
 * gives 15.
 */
package com.elrovel.utils;

import android.content.Context;

public class DpToPixelsUtils {
	
	public static int convertToPix(final Context context, final int dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
	}

}
