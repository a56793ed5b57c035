/*
 * Converts dp to pixels and back using the screen density, rounding to the nearest whole pixel.
 */
package com.solleto.util;

import android.content.Context;

public class DisplayUtil {

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// For 7 dp at density 1.5, 10.5 + 0.5 casts to 11.
		return (int) (dp * density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (px / density + 0.5f);
	}
}
