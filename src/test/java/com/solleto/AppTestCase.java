package com.solleto;

import android.os.Environment;

import com.solleto.config.SystemConfig;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A fresh device for each test: storage mounted with the app's folders in place, and the app's
 * singletons, which outlive a test in Robolectric's class loader, dropped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String dir : new String[] { SystemConfig.getBookDir(), SystemConfig.getTempDir(),
				SystemConfig.getIcoDir(), SystemConfig.getDataDir() })
			new File(dir).mkdirs();
		clear("com.solleto.util.Setting", "_Instance");
		clear("com.solleto.database.ReaderDBHelper", "readerDBHelper");
		clear("com.solleto.database.ReaderDBHelper", "writerDBHelper");
		TestSite.reset();
	}

	protected static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
