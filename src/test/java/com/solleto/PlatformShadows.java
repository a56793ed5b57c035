package com.solleto;

import android.content.ContentResolver;
import android.content.Intent;
import android.webkit.WebIconDatabase;
import android.widget.TabHost;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Where Robolectric's device differs from a real one in what the app uses.
 */
public class PlatformShadows {

	/**
	 * Robolectric has no WebView provider, so the framework's getInstance throws; like a
	 * device's, this database keeps no icons.
	 */
	@Implements(WebIconDatabase.class)
	public static class IconDatabase {

		@Implementation
		protected static WebIconDatabase getInstance() {
			return new WebIconDatabase() {
				public void open(String path) {
				}

				public void close() {
				}

				public void removeAllIcons() {
				}

				public void requestIconForPageUrl(String url, WebIconDatabase.IconListener listener) {
				}

				public void bulkRequestIconForPageUrl(ContentResolver cr, String where, WebIconDatabase.IconListener listener) {
				}

				public void retainIconForPageUrl(String url) {
				}

				public void releaseIconForPageUrl(String url) {
				}
			};
		}
	}

	/**
	 * Robolectric refuses every implicit service intent; a device lets an app that targets SDK 20
	 * or lower, as this one does, start a service by its action.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 20)
				super.validateServiceIntent(service);
		}
	}

	/**
	 * Robolectric's own TabHost keeps tabs in a list and no TabWidget; these let the framework's
	 * TabHost run as on a device.
	 */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
