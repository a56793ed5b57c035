package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for the Umeng analytics service: sessions, events and errors go nowhere, and it
 * answers as a service with no online parameters set.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
