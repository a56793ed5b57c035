/*
 * Gives the display's width in pixels, taken from its current display metrics.
 */
package com.solleto.util;

import android.content.Context;

public class ScreenUtil {

	public static int getWindowsWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
