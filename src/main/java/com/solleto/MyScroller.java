package com.solleto;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity with no content of its own; onCreate only defers to the superclass.
 */
public class MyScroller extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
