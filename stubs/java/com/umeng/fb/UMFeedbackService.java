package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for the Umeng feedback service, which has no screen here.
 */
public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
	}
}
