/*
 * Works out, once at class load, where the app keeps its files and creates those folders. When
 * external storage is mounted, the app folder sits on the card; otherwise it falls back to the
 * app's folder on the data partition. Books, temp files, icons and data each get a subfolder of
 * it, while plugins always come from the private folder. The getters return these fixed strings,
 * and getMetaData reads one string from the manifest meta-data.
 */
package com.solleto.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * 系统配置参数
 * 
 */
public class SystemConfig {
	private static String AppPath = Environment.getDataDirectory()
			.getAbsolutePath();
	private static String SDCardPath;
	private static String appDir = "";
	private static String bookDir = "";
	private static String tempDir = "";
	private static String icoDir = "";
	private static String dataDir = "";
	
	private static String PluginsPath = "";
	public static final String PluginsDir = "apps/";
	static {
		// The app's own folder on the data partition, which no other app may write.
		String privateDir = AppPath + File.separator + "data" + File.separator + "com.solleto";
		if (android.os.Environment.MEDIA_MOUNTED
				.equals(android.os.Environment.getExternalStorageState())) {
			SDCardPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// No trailing separator here, while the fallback adds one; with the separator added
			// below, fallback paths end up with a doubled slash, which File tolerates.
			appDir = SDCardPath + File.separator + "com.solleto";
		} else {
			appDir = privateDir + File.separator;
		}
		// Plugins are loaded as code, so they come from the private folder alone, never from the
		// shared card.
		PluginsPath = privateDir + File.separator + PluginsDir;
		bookDir = appDir + File.separator + "books/";
		tempDir = appDir + File.separator + "temp/";
		icoDir = appDir + File.separator + "ico/";
		dataDir = appDir + File.separator + "data/";
		// mkdir creates one level only, so the app folder must be made before its subfolders. The
		// plugins folder is not created here, and AppFactory treats a missing one as no plugins.
		File f = new File(appDir);
		if (!f.exists())
			f.mkdir();
		f = new File(bookDir);
		if (!f.exists())
			f.mkdir();
		f = new File(tempDir);
		if (!f.exists())
			f.mkdir();
		f = new File(icoDir);
		if (!f.exists())
			f.mkdir();
		f = new File(dataDir);
		if (!f.exists())
			f.mkdir();
	}

	/**
	 * 获取SD卡路径，如果没有SD卡则返回null
	 * 
	 * @return
	 */
	public static String getSDCardPath() {
		return SDCardPath;
	}

	/**
	 * 获取系统数据目录
	 * 
	 * @return
	 */
	public static String getAppPath() {
		return AppPath;
	}
	
	public static String getPluginsPath(){
		return PluginsPath;
	}

	public static String getAppDir() {
		return appDir;
	}

	public static String getBookDir() {
		return bookDir;
	}

	public static String getTempDir() {
		return tempDir;
	}

	public static String getIcoDir() {
		return icoDir;
	}

	public static String getDataDir() {
		return dataDir;
	}

	public static String getMetaData(Context context,String key) {
		String value = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			// metaData is null when the manifest declares none; the NullPointerException catch
			// turns that into a null return, as does a missing key.
			value = bundle.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return value;
	}
}
