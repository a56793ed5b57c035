/*
 * Launches the app through the package manager's launch intent for the manifest's launcher
 * activity and follows the splash to the main screen, passing through the intro screen if the
 * splash starts it. A PNG of each screen is saved under target/screens/.
 */
package com.solleto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * README's start command, not one of the tests: starts the app as Android does, from the
 * manifest's launcher activity, with the backend stand-in running and the settings pointing at
 * it, and saves a picture of each screen it reaches under target/screens/.
 */
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solleto");
		Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		save(screen, "splash");
		// The 800 ms of looper time must cover the splash screen's delay before it starts the next
		// activity.
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		Intent next = shadowOf(screen).getNextStartedActivity();
		if (next.getComponent().getClassName().equals(IntroActivity.class.getName())) {
			screen = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
			save(screen, "intro");
			((ViewPager) screen.findViewById(R.id.vPager)).setCurrentItem(4);
			next = shadowOf(screen).getNextStartedActivity();
		}
		final DuimuActivity main = show(Robolectric.buildActivity(DuimuActivity.class, next)).get();
		finishLoading(main);
		waitUntil(() -> main.findViewById(R.id.lvlastread).isShown());
		save(main, "main");
	}

	private static void save(Activity activity, String name) throws Exception {
		ShadowLooper.idleMainLooper();
		View decor = activity.getWindow().getDecorView();
		// The decor view takes its size from the 480×800 dp mdpi qualifiers, and the picture is
		// drawn at that size.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + file);
	}
}
