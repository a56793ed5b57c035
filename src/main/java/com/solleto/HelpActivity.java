/*
 * Shows one full-screen image, whose drawable id is read from the "image" extra and stretched with
 * FIT_XY, and closes on the first touch of it.
 */
package com.solleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

public class HelpActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();	
		int image = intent.getIntExtra("image", 0);	
		ImageView view = new ImageView(this);
		view.setImageResource(image);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				HelpActivity.this.finish();
				return false;
			}
		});
		setContentView(view);
	}
}
