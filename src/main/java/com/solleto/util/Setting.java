/*
 * Thin wrapper over one private SharedPreferences file: each getter reads a key with a default,
 * and each setter writes through an Editor with commit. getInstance hands out one shared instance
 * holding the context it was first given.
 */
package com.solleto.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All values live in the private "solletoSettings" preferences. commit() writes synchronously.
 */
public class Setting {
	// Constants
	private static final int MODE = Context.MODE_PRIVATE;

	// LOGIN
	private static final String KEY_LOGIN_COOKIE = "passport";
	
	// INIT
	private static final String KEY_INITIALIZE_FLAG = "initialize";
	private static final String KEY_INITIALIZE_SIZE = "initializesize";	

	// Member variables
	private Context mContext;
	
	private static Setting _Instance = null;

	private Setting(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Lazily created and not synchronized; the context passed on the first call is kept, and later
	 * arguments are ignored.
	 */
	public static Setting getInstance(Context context) {
		if (_Instance == null)
			_Instance = new Setting(context);
		return _Instance;
	}

	public void saveLoginCookie(String cookie) {
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",
				MODE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_LOGIN_COOKIE, cookie);
		editor.commit();
	}
	
	/**
	 * Returns "" when no cookie was saved.
	 */
	public String getLoginCookie() {
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",
				MODE);
		return pref.getString(KEY_LOGIN_COOKIE, "");
	}
	
	public void setInitializeFlag(boolean flag, int size) {
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",
				MODE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_INITIALIZE_FLAG, flag);
		editor.putInt(KEY_INITIALIZE_SIZE, size);
		editor.commit();
	}
	
	/**
	 * True only when the stored flag is true and the stored size equals size. After
	 * setInitializeFlag(true, 120), passing 120 gives true and passing 121 gives false.
	 */
	public boolean getInitializeFlag(int size){
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",
				MODE);
		return pref.getBoolean(KEY_INITIALIZE_FLAG, false)&&size==pref.getInt(KEY_INITIALIZE_SIZE, 0);
	}
	
	/**
	 * The version string is itself the key, so each version gets its own flag in the same file.
	 */
	public boolean getInstallFlag(String version){
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",MODE);  
		return pref.getBoolean(version, false);
	}
	
	public void setInstallFlag(String version,boolean flag){
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",MODE);  
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(version, flag);
		editor.commit();
	}
	
	public void setIntroFlag(){
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",MODE);  
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("INTRO", true);
		editor.commit();
	}
	
	/**
	 * Nothing here resets it, so once set it stays true.
	 */
	public boolean getIntroFlag(){
		SharedPreferences pref = mContext.getSharedPreferences("solletoSettings",MODE);  
		return pref.getBoolean("INTRO", false); 
	}
}
