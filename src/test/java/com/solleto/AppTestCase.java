package com.solleto;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.EditText;

import com.solleto.config.SystemConfig;
import com.solleto.passport.Login;
import com.solleto.read.ReaderHelperClient;
import com.solleto.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

/**
 * A fresh device for each test: storage mounted with the app's folders in place and empty, the app's
 * singletons, which outlive a test in Robolectric's class loader, dropped, and the app pointed at
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestCase {
	private static StubServer backend;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();

	@Before
	public void freshDevice() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtil.deleteFile(new File(SystemConfig.getAppDir()));
		for (String dir : new String[] { SystemConfig.getBookDir(), SystemConfig.getTempDir(),
				SystemConfig.getIcoDir(), SystemConfig.getDataDir() })
			new File(dir).mkdirs();
		clear("com.solleto.util.Setting", "_Instance");
		clear("com.solleto.authentication.User", "_Instance");
		clear("com.solleto.util.TispToastFactory", "toast");
		clear("com.solleto.transport.ShareClient", "instance");
		clear("com.solleto.database.ReaderDBHelper", "readerDBHelper");
		clear("com.solleto.database.ReaderDBHelper", "writerDBHelper");
		TestSite.reset();
		services.clear();
		if (backend == null)
			backend = StubServer.start(new File("src/test/resources/rules"), 0, 0);
		ReaderHelperClient.server = "127.0.0.1";
		ReaderHelperClient.port = backend.thriftPort;
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.httpPort));
	}

	/**
	 * Runs the main looper, its clock going on with real time, until the condition holds: for
	 * work the app does on its own threads or after a delay.
	 */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 3000; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Runs the action and waits for done; gives the thread that opened a connection to host
	 * meanwhile, as the JVM picks a proxy on the thread that connects.
	 */
	protected static Thread requester(final String host, Runnable action, Callable<Boolean> done) throws Exception {
		final Thread[] requester = new Thread[1];
		final ProxySelector system = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (host.equals(uri.getHost()))
					requester[0] = Thread.currentThread();
				return system.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				system.connectFailed(uri, address, e);
			}
		});
		try {
			action.run();
			waitUntil(done);
		} finally {
			ProxySelector.setDefault(system);
		}
		return requester[0];
	}

	/**
	 * Plays the browser: the current tab's page, as last loaded, starts and finishes loading.
	 */
	protected static String finishLoading(TouchActivity activity) {
		WebView view = (WebView) activity.getTabHost().getCurrentView();
		String url = shadowOf(view).getLastLoadedUrl();
		shadowOf(view).pushEntryToHistory(url);
		shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
		return url;
	}

	/**
	 * Starts an activity as a device shows it: its window gets focus once it is laid out.
	 */
	protected static <T extends Activity> ActivityController<T> show(ActivityController<T> controller) {
		controller.create().start().postCreate(null).resume().visible();
		ShadowLooper.idleMainLooper();
		return controller.windowFocusChanged(true);
	}

	/**
	 * Plays the system: each service intent the app sent starts the service the manifest names
	 * for it, created once.
	 */
	protected static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			String name = app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
			ServiceController<? extends Service> service = services.get(name);
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	/**
	 * Fills the Login screen in and presses its button, as a user would.
	 */
	protected static Activity login(String name, String password) {
		Activity login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.boxUsername)).setText(name);
		((EditText) login.findViewById(R.id.boxPassword)).setText(password);
		login.findViewById(R.id.btnLogin).performClick();
		return login;
	}

	protected static void signIn(String name) throws Exception {
		final Activity login = login(name, "secret");
		waitUntil(() -> login.isFinishing());
	}

	protected static void clear(String className, String field) throws Exception {
		Field f = Class.forName(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}
}
