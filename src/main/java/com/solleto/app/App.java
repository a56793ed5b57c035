/*
 * Contract every loaded plugin class implements: load and unload hooks, a launcher button,
 * shortcut buttons by type.
 */
package com.solleto.app;

import android.content.Context;
import android.widget.Button;

import java.util.ArrayList;

public interface App {
	public void onLoad();
	public void onUnLoad();
	public Button getAppButton(Context context);
	public ArrayList<Button> getShortCuts(String type);
}
