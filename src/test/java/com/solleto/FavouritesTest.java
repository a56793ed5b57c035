/*
 * Tests the favourites screens, the book index screen and the purchase screen against the test
 * site and the favourites service. favourites seeds two favourites for a user and then logs out,
 * so each test starts signed out. Rows are listed newest first, which puts the formatted book at
 * row 0 and the site book at row 1. press idles the main looper before clicking a button inside a
 * row, so pending list updates have laid the rows out first.
 */
package com.solleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.passport.EventUtil;
import com.solleto.passport.Login;
import com.solleto.pojo.Book;
import com.solleto.resource.book.FormatBook;

import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FavouritesTest extends AppTestCase {

	/** A user's favourites: the test site's book, then the formatted book, newest first. */
	private static void favourites(String user) throws Exception {
		signIn(user);
		// Each pair is a book URL and its booktype: "1" for the site book and "0" for the
		// formatted XML book. The service answers 1 for an accepted add.
		for (String[] fav : new String[][] { { TestSite.url("/book/1.html"), "1" }, { TestSite.url("/fbook/book.xml"), "0" } })
			assertEquals(1, FavoriteCloudClient.RequestFullBookFavorite("http://fav.reader.example/FullBookFavorite.php?action=add&name=x"
					+ "&url=" + URLEncoder.encode(fav[0], "UTF-8") + "&bookname=b&author=a&image=&summary=s&updatename=&booktype=" + fav[1]));
		EventUtil.logout(RuntimeEnvironment.getApplication());
	}

	private static ListView list(Activity favs) {
		return (ListView) favs.findViewById(R.id.favoritelist);
	}

	private static void press(final Activity favs, int row, int button) {
		ShadowLooper.idleMainLooper();
		list(favs).getChildAt(row).findViewById(button).performClick();
	}

	private static boolean toast(String text) {
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownListNeedsALoginAndAnotherUsersDoesNot() throws Exception {
		favourites("owner & co");
		final Activity own = show(Robolectric.buildActivity(MyFavoriteActivity.class)).get();
		// Opening one's own list while signed out starts the Login screen; once signIn runs, the
		// list loads both favourites.
		waitUntil(() -> Login.class.getName().equals(shadowOf(own).getNextStartedActivity().getComponent().getClassName()));
		signIn("owner & co");
		waitUntil(() -> list(own).getCount() == 2);
		// Deleting row 0 removes it from the list, leaving only the site book.
		press(own, 0, R.id.btndel);
		waitUntil(() -> list(own).getCount() == 1);

		EventUtil.logout(own);
		// A username extra shows that user's list instead, which works signed out. The title masks
		// the name to its first letter, and the delete button is hidden.
		Intent other = new Intent(own, MyFavoriteActivity.class).putExtra("username", "owner & co");
		final Activity others = show(Robolectric.buildActivity(MyFavoriteActivity.class, other)).get();
		waitUntil(() -> list(others).getCount() == 1);
		assertTrue(((TextView) others.findViewById(R.id.title)).getText().toString().startsWith("o***的"));
		assertEquals(View.GONE, list(others).getChildAt(0).findViewById(R.id.btndel).getVisibility());
		shadowOf(others).clearNextStartedActivities();
		// Adding another user's favourite while signed out shows a dialog asking to log in; its
		// positive button starts Login.
		press(others, 0, R.id.btnaddfav);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("登录"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Login.class.getName(), shadowOf(others).getNextStartedActivity().getComponent().getClassName());
		signIn("visitor");
		press(others, 0, R.id.btnaddfav);
		waitUntil(() -> toast("成功收藏"));
		// The visitor, now signed in, has exactly the one favourite just added.
		assertEquals(1, FavoriteCloudClient.GetFavoriteList("http://fav.reader.example/FullBookFavorite.php?action=getlist&url=").size());
	}

	@Test
	public void favouriteIsReadDownloadedAndItsCatalogueDownloaded() throws Exception {
		favourites("keeper");
		final Activity favs = show(Robolectric.buildActivity(MyFavoriteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyFavoriteActivity.class).putExtra("username", "keeper"))).get();
		waitUntil(() -> list(favs).getCount() == 2);
		// Row 1 is the site book; read hands the book to the next activity as the "book" extra.
		press(favs, 1, R.id.btnread);
		waitUntil(() -> shadowOf(favs).peekNextStartedActivity() != null);
		assertEquals("测试小说", ((com.solleto.read.Book) shadowOf(favs).getNextStartedActivity().getSerializableExtra("book")).getName());

		press(favs, 1, R.id.btndown);
		waitUntil(() -> toast("已添加到列表"));
		final Book site = new BookOperation(favs).queryByDownloadUrl(TestSite.url("/book/1.html"));
		runServices();
		waitUntil(() -> BookshelfTest.downloaded(site) == 4);

		// Row 0 is the formatted book; downloading its catalogue stores its 2 chapters and starts
		// no service.
		press(favs, 0, R.id.btnlistdown);
		waitUntil(() -> toast("目录已下载"));
		Book formatted = new BookOperation(favs).queryByDownloadUrl(TestSite.url("/fbook/book.xml"));
		assertEquals(2, new ChapterOperation(favs).queryChapterByBook(formatted.getId()).size());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// its download, with a chapter the site has lost, still ends
		new ChapterOperation(favs).deleteByBookId(formatted.getId());
		new BookOperation(favs).delete(formatted);
		String list = new String(TestSite.read("/fbook/list.xml"), "UTF-8");
		TestSite.put("/fbook/list.xml", list.replace("</List>", "<Chapter><name>丢失的章</name><id>103</id><vip>0</vip>"
				+ "<url>{base}/fbook/3.txt</url></Chapter></List>").getBytes("UTF-8"));
		press(favs, 0, R.id.btndown);
		waitUntil(() -> toast("已添加到列表"));
		final Book lost = new BookOperation(favs).queryByDownloadUrl(TestSite.url("/fbook/book.xml"));
		runServices();
		// The download still reports completion: a broadcast with an id of the form "<bookId>_..."
		// shows 3 of 3, although only 2 chapter files exist.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
				String.valueOf(i.getStringExtra("id")).startsWith(lost.getId() + "_")
						&& i.getIntExtra("totalsize", 0) == 3 && i.getIntExtra("downloadedsize", 0) == 3));
		assertEquals(2, BookshelfTest.downloaded(lost));
	}

	@Test
	public void bookIndexShowsTheBookAndItsButtonsDoTheirJobs() throws Exception {
		String url = TestSite.url("/book/1.html");
		final Activity index = show(Robolectric.buildActivity(BookIndexActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BookIndexActivity.class).putExtra("url", url))).get();
		waitUntil(() -> index.findViewById(R.id.title).getVisibility() == View.VISIBLE);
		assertEquals("测试小说", ((TextView) index.findViewById(R.id.bookname)).getText().toString());
		assertEquals("张三", ((TextView) index.findViewById(R.id.author)).getText().toString());
		// The domain field shows just the host of the book URL.
		assertEquals("127.0.0.1", ((TextView) index.findViewById(R.id.domain)).getText().toString());

		// Tapping the image loads the cover; the loading indicator hides when the drawable has
		// been set.
		index.findViewById(R.id.image).performClick();
		waitUntil(() -> index.findViewById(R.id.load_cover).getVisibility() == View.GONE);
		assertNotNull(((ImageView) index.findViewById(R.id.image)).getDrawable());

		index.findViewById(R.id.btnread).performClick();
		assertEquals(ReadActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());

		// requester returns the thread it observed while the click ran and the login prompt
		// appeared; the assertions require it to exist and not be the test thread.
		Thread favourite = requester("fav.bookapp.example", () -> index.findViewById(R.id.btnaddfav).performClick(),
				() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("登录"));
		assertNotNull(favourite);
		assertNotSame("the request leaves the UI thread free", Thread.currentThread(), favourite);
		signIn("indexer");
		index.findViewById(R.id.btnaddfav).performClick();
		waitUntil(() -> toast("成功收藏"));

		// The catalogue download stores all 4 chapters; the book and chapters are then removed so
		// the full download below adds the book anew.
		index.findViewById(R.id.btnlistdown).performClick();
		waitUntil(() -> toast("目录已下载"));
		BookOperation books = new BookOperation(index);
		Book stored = books.queryByDownloadUrl(url);
		assertEquals(4, new ChapterOperation(index).queryChapterByBook(stored.getId()).size());
		new ChapterOperation(index).deleteByBookId(stored.getId());
		books.delete(stored);

		index.findViewById(R.id.btndown).performClick();
		waitUntil(() -> toast("已添加到列表"));
		final Book downloaded = books.queryByDownloadUrl(url);
		runServices();
		waitUntil(() -> BookshelfTest.downloaded(downloaded) == 4);

		// Switch passes the same URL on as "goUrl".
		index.findViewById(R.id.btnSwitch).performClick();
		assertEquals(url, shadowOf(index).getNextStartedActivity().getStringExtra("goUrl"));
	}

	@Test
	public void purchaseShowsBalanceAndPriceAndIsRefused() throws Exception {
		// The formatted book is loaded directly and handed to the purchase screen with order 1,
		// which lists one chapter.
		FormatBook res = new FormatBook(TestSite.url("/fbook/book.xml"));
		res.load();
		final Activity verify = show(Robolectric.buildActivity(VerifyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				VerifyActivity.class).putExtra("book", res.getBook()).putExtra("order", 1))).get();
		assertEquals(1, ((ListView) verify.findViewById(R.id.chapterlist)).getCount());
		verify.findViewById(R.id.verify_btn).performClick();
		// Verifying while signed out asks for a login instead of checking the balance.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("登录"));

		signIn("buyer");
		verify.findViewById(R.id.verify_btn).performClick();
		waitUntil(() -> verify.findViewById(R.id.input_layout_2).getVisibility() == View.VISIBLE);
		// After sign-in the screen shows a balance of 0 and a price of 10, so the confirmed
		// payment fails.
		assertEquals("0", ((TextView) verify.findViewById(R.id.verify_amount)).getText().toString());
		assertEquals("10", ((TextView) verify.findViewById(R.id.verify_pay)).getText().toString());
		verify.findViewById(R.id.pay_btn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "订阅失败".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the failure the screen stays open, chapter 1 keeps a CKey of 0, and no
		// VERIFY_SUCCESS broadcast is sent.
		assertFalse(verify.isFinishing());
		assertEquals(0, res.getBook().getChapters().get(1).getCKey());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> VerifyActivity.VERIFY_SUCCESS.equals(i.getAction())));
	}
}
