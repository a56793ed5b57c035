package com.solleto.passport;

import android.content.Context;

import com.solleto.util.Setting;

public class EventUtil {

	/**
	 * Forgets the session cookie, so no later request carries it.
	 */
	public static boolean logout(Context context) {
		Setting.getInstance(context).saveLoginCookie("");
		return true;
	}
}
