package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update service: it never finds an update.
 */
public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}
