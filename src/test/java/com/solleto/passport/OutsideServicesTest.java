/*
 * Tests how the app uses outside services through the backend that AppTestCase points it at: login
 * and logout, cloud favourites and the pay server. It also covers the help screens and the
 * unpacking of prepared files on first run. Each test begins signed out with fresh singletons.
 */
package com.solleto.passport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.solleto.AppTestCase;
import com.solleto.HelpActivity;
import com.solleto.R;
import com.solleto.authentication.User;
import com.solleto.config.SystemConfig;
import com.solleto.favorite.BookFavorite;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.help.Help;
import com.solleto.initialize.Initialization;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OutsideServicesTest extends AppTestCase {

	@Test
	public void loginSignsInUntilLogout() throws Exception {
		assertFalse(User.getInstance().isAuthenticated());
		final Activity login = login("reader1", "secret");
		waitUntil(() -> login.isFinishing());
		// Success is announced by a LOGIN_OK broadcast, the first one the app sends in this test,
		// and the user then reads as authenticated.
		assertEquals("LOGIN_OK", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(User.getInstance().isAuthenticated());
		assertEquals("reader1", User.getInstance().getUserName());

		assertTrue(EventUtil.logout(login));
		assertFalse(User.getInstance().isAuthenticated());
	}

	@Test
	public void loginRefusesAnEmptyName() throws Exception {
		// A name made only of spaces counts as empty: the screen shows a toast, stays open, and
		// the user is not signed in.
		Activity login = login("  ", "secret");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertFalse(User.getInstance().isAuthenticated());
	}

	@Test
	public void favouritesNeedALogin() throws Exception {
		// The query of the add request is already URL-encoded; without a login the client returns
		// -1, and after signIn the same request returns 1.
		String add = "http://fav.reader.example/FullBookFavorite.php?action=add&name=book-%3E+fav&url=http%3A%2F%2Fx.example%2Fb.html"
				+ "&bookname=%E6%94%B6%E8%97%8F%E4%B9%A6&author=a&image=&summary=s&updatename=&booktype=1";
		assertEquals(-1, FavoriteCloudClient.RequestFullBookFavorite(add));
		signIn("reader2");
		assertEquals(1, FavoriteCloudClient.RequestFullBookFavorite(add));
		// The list then holds the one added book, decoded back to its name, its URL and book type
		// 1.
		ArrayList<BookFavorite> list = FavoriteCloudClient.GetFavoriteList(
				"http://fav.reader.example/FullBookFavorite.php?action=getlist&url=");
		assertEquals(1, list.size());
		assertEquals("收藏书", list.get(0).getContent().getName());
		assertEquals("http://x.example/b.html", list.get(0).getUrl());
		assertEquals(1, list.get(0).getContent().getBookType());
	}

	@Test
	public void payServerAnswersUnpaid() {
		assertEquals(0, User.getInstance().getAmount());
		// The amount is 0, and paying for 102 gives "4" under failed and nothing under 102.
		assertEquals("4", User.getInstance().pay("102").get("failed"));
		assertNull(User.getInstance().pay("102").get("102"));
	}

	@Test
	public void helpShowsOncePerKey() {
		Activity activity = Robolectric.buildActivity(Login.class).setup().get();
		Help.getInstance("menu", activity).show();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(R.drawable.menu_help, help.getIntExtra("image", 0));
		// A second show for the same key starts nothing, while a different key still starts the
		// help screen with its own image.
		Help.getInstance("menu", activity).show();
		assertNull(shadowOf(activity).getNextStartedActivity());
		Help.getInstance("left", activity).show();
		assertEquals(R.drawable.left_help, shadowOf(activity).getNextStartedActivity().getIntExtra("image", 0));

	}

	@Test
	public void initializationUnpacksThePreparedFilesOnce() {
		new Initialization(RuntimeEnvironment.getApplication()).init();
		File next = new File(SystemConfig.getAppDir(), "solleto/next.png");
		assertTrue(next.length() > 0);
		// After the file is deleted, a second init does not bring it back, so the files are
		// unpacked only once in this storage.
		next.delete();
		new Initialization(RuntimeEnvironment.getApplication()).init();
		assertFalse(next.exists());
	}
}
