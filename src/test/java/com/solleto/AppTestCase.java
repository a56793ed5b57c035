package com.solleto;

import android.os.Environment;

import com.solleto.config.SystemConfig;
import com.solleto.read.ReaderHelperClient;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

/**
 * A fresh device for each test: storage mounted with the app's folders in place, the app's
 * singletons, which outlive a test in Robolectric's class loader, dropped, and the app pointed at
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	private static StubServer backend;

	@Before
	public void freshDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (String dir : new String[] { SystemConfig.getBookDir(), SystemConfig.getTempDir(),
				SystemConfig.getIcoDir(), SystemConfig.getDataDir() })
			new File(dir).mkdirs();
		clear("com.solleto.util.Setting", "_Instance");
		clear("com.solleto.authentication.User", "_Instance");
		clear("com.solleto.database.ReaderDBHelper", "readerDBHelper");
		clear("com.solleto.database.ReaderDBHelper", "writerDBHelper");
		TestSite.reset();
		if (backend == null)
			backend = StubServer.start(new File("src/test/resources/rules"), 0, 0);
		ReaderHelperClient.server = "127.0.0.1";
		ReaderHelperClient.port = backend.thriftPort;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.httpPort));
	}

	/**
	 * Runs the main looper until the condition holds, for work the app does on its own threads.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	protected static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
