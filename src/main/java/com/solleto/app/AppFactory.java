/*
 * Loads plugin code on first use and hands out one launcher button per loaded plugin. The single
 * instance is built lazily by getInstance, and its constructor scans the plugin folder from
 * SystemConfig once. Each file there gets its own class loader, a fixed class name is instantiated
 * as an App, its onLoad hook runs, and it joins the list. getAppButtons then asks each listed
 * plugin for a button built against the given Context.
 */
package com.solleto.app;

import android.content.Context;
import android.util.Log;
import android.widget.Button;

import com.solleto.config.SystemConfig;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.util.ArrayList;

public class AppFactory {

	private static AppFactory _Instance = null;
	private ArrayList<App> apps = new ArrayList<App>();
	public static AppFactory getInstance() {
		if (_Instance == null)
			_Instance = new AppFactory();
		return _Instance;
	}

	private AppFactory() {
		loadApp();
	}

	private void loadApp() {
		File plugindir = new File(SystemConfig.getPluginsPath());
		Log.v("test", plugindir.toString());
		File pluginfiles[] = plugindir.listFiles();
		// plugin directory missing or unreadable
		if (pluginfiles == null)
			return;
		for(int i=0; i< pluginfiles.length; i++){
			ClassLoader loader = new PathClassLoader(
					pluginfiles[i].toString(),
					"/data/app/", getClass().getClassLoader());

			Class<?> c;
			try {
				// A file without this class, or whose class cannot be instantiated, is logged and
				// skipped, and the loop goes on to the next file; onLoad runs before the add, so
				// only loaded apps are listed.
				c = loader.loadClass("com.solleto.appimp.AppImp");
				App app = (App)c.newInstance();
				app.onLoad();
				apps.add(app);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} 
		}
	}

	public ArrayList<Button> getAppButtons(Context context) {
		ArrayList<Button> buttons = new ArrayList<Button>();
		for(App app: apps){
			buttons.add(app.getAppButton(context));
		}
		return buttons;
	}
}
