/*
 * Static helpers that read and write single int or string values in one private SharedPreferences
 * file named config, plus the key and value constants callers pass to them. Each call fetches the
 * preferences from the given Context again, so the class holds no instance or state.
 */
package com.solleto.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemPrefrence {

	private static final String CONFIG_NAME = "config";
	public static final String USERNAME_KEY = "username";
	public static final String PASSWD_KEY = "passwd";
	public static final String IS_SAVE_INFO = "is_save";
	public static final String SKIN_KEY = "skin";
	public static final int SAVE_INFO = 1;
	public static final int NO_SAVE_INFO = 0;

	public static final int DAY_SKIN_VALUE = 1;
	public static final int NIGHT_SKIN_VALUE = 2;
	public static final String FONT_KEY = "font";

	public static int getIntPrefrence(Context context, String key) {
		SharedPreferences mySharePreferences = context.getSharedPreferences(
				CONFIG_NAME, Context.MODE_PRIVATE);
		// A missing key reads as 0, which equals NO_SAVE_INFO and matches neither skin value.
		return mySharePreferences.getInt(key, 0);
	}

	public static void saveIntPrefrence(Context context, String key,
			int saveValue) {
		SharedPreferences mySharePreferences = context.getSharedPreferences(
				CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreferences.edit();
		editor.putInt(key, saveValue);
		// commit writes to disk before returning; its success flag is not checked.
		editor.commit();
	}

	public static String getStringPrefrence(Context context, String key) {
		SharedPreferences mySharePreferences = context.getSharedPreferences(
				CONFIG_NAME, Context.MODE_PRIVATE);
		// A missing key reads as an empty string, never null.
		return mySharePreferences.getString(key, "");

	}

	public static void saveStringPrefrence(Context context, String key,
			String saveValue) {
		SharedPreferences mySharePreferences = context.getSharedPreferences(
				CONFIG_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharePreferences.edit();
		editor.putString(key, saveValue);
		editor.commit();
	}
}
