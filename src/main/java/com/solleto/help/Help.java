/*
 * For each screen key, show() looks up the drawable "<key>_help". If that drawable exists and the
 * key's flag in the "help" preferences is unset, it sets the flag and starts HelpActivity with the
 * image's resource id.
 */
package com.solleto.help;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.solleto.HelpActivity;

/**
 * The help picture of one screen, drawable "<key>_help", shown by HelpActivity the first time
 * only.
 */
public class Help {
	private String key;
	private Context context;

	private Help(String key, Context context) {
		this.key = key;
		this.context = context;
	}

	public static Help getInstance(String key, Context context) {
		return new Help(key, context);
	}

	public void show() {
		SharedPreferences pref = context.getSharedPreferences("help", Context.MODE_PRIVATE);
		int image = context.getResources().getIdentifier(key + "_help", "drawable", context.getPackageName());
		// getIdentifier gives 0 when no such drawable exists; the flag then stays unset.
		if (image != 0 && !pref.getBoolean(key, false)) {
			pref.edit().putBoolean(key, true).commit();
			Intent intent = new Intent(context, HelpActivity.class);
			intent.putExtra("image", image);
			context.startActivity(intent);
		}
	}
}
