/*
 * Shows a full-screen welcome image for 800 ms. On the first launch it then opens the intro
 * screen, and on later launches the main activity. It finishes itself afterwards, so Back does not
 * come back to the splash.
 */
package com.solleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageView;

import com.solleto.util.Setting;

public class WelcomeActivity extends Activity {
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(this);
		image.setImageResource(R.drawable.welcome);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		setContentView(image);
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (Setting.getInstance(WelcomeActivity.this).getIntroFlag()) {
					startActivity(new Intent(WelcomeActivity.this, DuimuActivity.class));
				} else {
					// The flag is set before the intro starts, so every later launch goes straight
					// to the main activity.
					Setting.getInstance(WelcomeActivity.this).setIntroFlag();
					Intent intent = new Intent(WelcomeActivity.this, IntroActivity.class);
					intent.putExtra("START", true);
					startActivity(intent);
				}
				WelcomeActivity.this.finish();
			}
			
		}, 800);
	}
}
