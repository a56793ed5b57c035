/*
 * Drives the main browser screen and the screens it opens: launch through splash and intro, the
 * address bar and its history, tabs, back, forward and home, the side pane, the navigation grid,
 * the last-read and ranking lists, the novel toolbar, the bookmark JavaScript bridge, and pages
 * the toolbar cannot handle. startMain stores its controller in the controller field so tests can
 * later send new intents to the screen or pause and resume it; tests that use controller must call
 * startMain first. Started activities are read with getNextStartedActivity, which removes each
 * intent from Robolectric's queue, so consecutive calls see consecutive starts.
 */
package com.solleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.operaction.HistoryOperation;
import com.solleto.operaction.UrlFavoriteOperation;
import com.solleto.passport.Login;
import com.solleto.pojo.Book;
import com.solleto.pojo.Chapter;
import com.solleto.pojo.UrlFavorite;
import com.solleto.read.RemoteChapter;
import com.solleto.view.TabView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestCase {
	private ActivityController<DuimuActivity> controller;

	private DuimuActivity startMain() {
		// setup runs create, start and resume; finishLoading then lets the first page finish
		// before any test acts.
		controller = Robolectric.buildActivity(DuimuActivity.class).setup();
		finishLoading(controller.get());
		return controller.get();
	}

	private static WebView page(DuimuActivity main) {
		return (WebView) main.getTabHost().getCurrentView();
	}

	/** A book read up to its ninth chapter, which leaves a last-read bookmark. */
	private static void readSomewhere() {
		// The Book is never stored; setLastRead alone records the reading place that the
		// navigation list and the bridge later show as "读过的书 第九章".
		Book book = new Book();
		book.setUrl("http://r.example/b.html");
		book.setName("读过的书");
		RemoteChapter chapter = new RemoteChapter();
		chapter.setChapterName("第九章");
		ArrayList<com.solleto.read.Chapter> chapters = new ArrayList<com.solleto.read.Chapter>();
		chapters.add(chapter);
		book.setChapters(chapters);
		book.setLastRead(RuntimeEnvironment.getApplication(), 30, 0, 2);
	}

	private static Intent started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherShowsSplashThenTheIntroOnceThenTheMainScreen() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.solleto");
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		// Advances the main looper's clock 800 ms so the splash's delayed start runs.
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		Intent intro = started(splash);
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		Activity introScreen = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
		((android.support.v4.view.ViewPager) introScreen.findViewById(R.id.vPager)).setCurrentItem(4);
		assertEquals(DuimuActivity.class.getName(), started(introScreen).getComponent().getClassName());

		// A second launch skips the intro and goes straight to the main screen.
		splash = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
		assertEquals(DuimuActivity.class.getName(), started(splash).getComponent().getClassName());
	}

	@Test
	public void urlTypedInTheAddressBarLoadsAndStaysInHistory() throws Exception {
		DuimuActivity main = startMain();
		main.findViewById(R.id.txtUrl).performClick();
		Intent address = started(main);
		Activity list = Robolectric.buildActivity(CustomList.class, address).setup().get();
		String url = TestSite.url("/book/1.html?From=Nav");
		((EditText) list.findViewById(R.id.txtUrl)).setText(url.substring("http://".length()));
		list.findViewById(R.id.btnGo).performClick();
		// CustomList's started intent is handed back to the existing main screen as a new intent,
		// which loads the URL into the current tab.
		controller.newIntent(started(list));
		assertEquals(url, shadowOf(page(main)).getLastLoadedUrl());
		finishLoading(main);
		assertNotNull(new HistoryOperation(main).queryByUrl(url));

		// A fresh address screen lists the one history entry, and tapping it passes the URL back
		// as "goUrl".
		list = Robolectric.buildActivity(CustomList.class, address).setup().get();
		ListView history = (ListView) list.findViewById(R.id.list);
		assertEquals(1, history.getAdapter().getCount());
		history.performItemClick(null, 0, 0);
		assertEquals(url, started(list).getStringExtra("goUrl"));
	}

	@Test
	public void tabsOpenAndCloseAndPagesGoBackForwardAndHome() throws Exception {
		DuimuActivity main = startMain();
		main.findViewById(R.id.add).performClick();
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		assertEquals(1, main.getTabHost().getCurrentTab());
		TabView closing = (TabView) main.getTabHost().getTabWidget().getChildTabViewAt(1);
		closing.performClick();
		assertNotNull(closing.getAnimation());
		// The tab is removed only at the end of the closing animation; Robolectric does not play
		// animations, so the callback is made directly.
		closing.onAnimationEnd(); // as the display does when the closing animation has run
		waitUntil(() -> main.getTabHost().getTabWidget().getTabCount() == 1);

		WebView view = page(main);
		view.loadUrl(TestSite.url("/book/1.html"));
		finishLoading(main);
		view.loadUrl(TestSite.url("/book/1/list.html"));
		finishLoading(main);
		main.myClick(main.findViewById(R.id.btnback));
		assertEquals(TestSite.url("/book/1.html"), view.getUrl());
		main.myClick(main.findViewById(R.id.btnnext));
		assertEquals(TestSite.url("/book/1/list.html"), view.getUrl());
		main.myClick(main.findViewById(R.id.btnhome));
		// Home loads TouchActivity.BLANK_URL into the current tab.
		assertEquals(TouchActivity.BLANK_URL, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void paneButtonsOpenScreensAndLogoutSwapsTheUserButtons() throws Exception {
		DuimuActivity main = startMain();
		main.findViewById(R.id.btnbooklist).performClick();
		assertEquals(BookListActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.btnfavlist).performClick();
		assertEquals(MyFavoriteActivity.class.getName(), started(main).getComponent().getClassName());
		main.findViewById(R.id.btnUser).performClick();
		assertEquals(Login.class.getName(), started(main).getComponent().getClassName());

		signIn("pane");
		// Pausing and resuming makes the pane pick up the new login state and show the logout
		// button.
		controller.pause().resume();
		waitUntil(() -> main.findViewById(R.id.btnUserLogout).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btnUserLogout).performClick();
		waitUntil(() -> main.findViewById(R.id.btnUser).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, main.findViewById(R.id.btnUserLogout).getVisibility());
	}

	@Test
	public void siteIsAddedThenOpenedEditedAndDeletedFromTheNavigationPage() throws Exception {
		DuimuActivity main = startMain();
		GridView grid = (GridView) main.findViewById(R.id.gvnav);
		// The grid starts with 3 items; clicking the last one opens the add-site screen.
		assertEquals(3, grid.getCount());
		grid.performItemClick(null, grid.getCount() - 1, 0);
		final Activity add = Robolectric.buildActivity(AddNavActivity.class, started(main)).setup().get();
		((EditText) add.findViewById(R.id.name)).setText("测试站");
		// The default handler records any uncaught exception from a background thread while the
		// empty URL is submitted; the handler is reset once the URL field has focus.
		final Throwable[] crash = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		add.findViewById(R.id.btnadd).performClick();
		waitUntil(() -> add.findViewById(R.id.url).hasFocus() && !add.isFinishing());
		Thread.setDefaultUncaughtExceptionHandler(null);
		assertNull("the empty url only moves focus", crash[0]);
		((EditText) add.findViewById(R.id.url)).setText(TestSite.url("/book/1.html"));
		add.findViewById(R.id.btnadd).performClick();
		waitUntil(() -> add.isFinishing());
		// Delivering result code 1 makes the main screen reload the grid, which now has 4 items,
		// and the saved site's icon has the same size as the site's icon file.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 1, null);
		assertEquals(4, grid.getCount());
		UrlFavorite site = new UrlFavoriteOperation(main).queryAll().get(0);
		assertEquals(TestSite.read("/img/icon.png").length, new File(site.getIcon()).length());

		// A long press on item 0 opens the operations screen for a result; operations 0, 1 and 2
		// open, edit and delete the site.
		assertTrue("handled, so no tap follows", grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0));
		Intent op = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity nav = Robolectric.buildActivity(NavOpActivity.class, op).setup().get();
		((ListView) nav.findViewById(R.id.oplist)).performItemClick(null, 0, 0);
		shadowOf(main).receiveResult(op, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
		assertEquals(site.getUrl(), shadowOf(page(main)).getLastLoadedUrl());

		nav = Robolectric.buildActivity(NavOpActivity.class, op).setup().get();
		((ListView) nav.findViewById(R.id.oplist)).performItemClick(null, 1, 0);
		shadowOf(main).receiveResult(op, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
		Intent edit = started(main);
		// Edit starts the add-site screen with the site's id as "NavId", and saving changes the
		// stored name.
		assertEquals(site.getId(), edit.getIntExtra("NavId", 0));
		final Activity editor = Robolectric.buildActivity(AddNavActivity.class, edit).setup().get();
		((EditText) editor.findViewById(R.id.name)).setText("改名的站");
		editor.findViewById(R.id.btnadd).performClick();
		waitUntil(() -> editor.isFinishing());
		assertEquals("改名的站", new UrlFavoriteOperation(main).queryById(site.getId()).getName());

		nav = Robolectric.buildActivity(NavOpActivity.class, op).setup().get();
		((ListView) nav.findViewById(R.id.oplist)).performItemClick(null, 2, 0);
		shadowOf(main).receiveResult(op, shadowOf(nav).getResultCode(), shadowOf(nav).getResultIntent());
		// After delete the grid is back to its 3 items.
		assertEquals(3, grid.getCount());
	}

	@Test
	public void navigationPageListsTheLastReadAndTheRanking() throws Exception {
		signIn("ranker");
		String add = "http://fav.reader.example/FullBookFavorite.php?action=add&name=x&url=http%3A%2F%2Fr.example%2Fb.html"
				+ "&bookname=%E6%8E%92%E8%A1%8C%E4%B9%A6&author=&image=&summary=&updatename=&booktype=1";
		// The favourite is added under the same URL that readSomewhere records, and the ranking
		// list is expected to show its title.
		assertEquals(1, FavoriteCloudClient.RequestFullBookFavorite(add));
		readSomewhere();

		DuimuActivity main = startMain();
		ListView lastRead = (ListView) main.findViewById(R.id.lvhistory);
		assertEquals("读过的书 第九章", lastRead.getAdapter().getItem(0));
		lastRead.performItemClick(null, 0, 0);
		assertEquals(ReadActivity.class.getName(), started(main).getComponent().getClassName());
		// The ranking list fills in asynchronously, so the test waits for an adapter with at least
		// one row.
		final ListView ranking = (ListView) main.findViewById(R.id.lvlastread);
		waitUntil(() -> ranking.getAdapter() != null && ranking.getAdapter().getCount() > 0);
		assertTrue(ranking.getAdapter().getItem(0).toString().contains("排行书"));
	}

	@Test
	public void bookPageShowsTheNovelToolbar() throws Exception {
		final DuimuActivity main = startMain();
		String url = TestSite.url("/book/1.html");
		page(main).loadUrl(url);
		finishLoading(main);
		final View toolbarButton = main.findViewById(R.id.btntoolbar);
		waitUntil(() -> toolbarButton.getVisibility() == View.VISIBLE);
		toolbarButton.performClick();

		main.findViewById(R.id.btnread).performClick();
		Intent read = started(main);
		// Read passes the book parsed from the page as the "book" extra.
		assertEquals("测试小说", ((com.solleto.read.Book) read.getSerializableExtra("book")).getName());

		Thread favourite = requester("fav.reader.example", () -> main.findViewById(R.id.btnaddfav).performClick(),
				() -> ShadowAlertDialog.getLatestAlertDialog() != null
						&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("登录"));
		assertNotNull(favourite);
		assertNotSame("the request leaves the UI thread free", Thread.currentThread(), favourite);
		signIn("toolbar");
		main.findViewById(R.id.btnaddfav).performClick();
		waitUntil(() -> "成功收藏".equals(ShadowToast.getTextOfLatestToast()));

		main.findViewById(R.id.btndownlist).performClick();
		waitUntil(() -> "目录已下载".equals(ShadowToast.getTextOfLatestToast()));
		Book stored = new BookOperation(main).queryByDownloadUrl(url);
		ArrayList<Chapter> chapters = new ChapterOperation(main).queryChapterByBook(stored.getId());
		assertEquals(4, chapters.size());
		assertEquals("第四章 归来", chapters.get(3).getChapterName());
		// The catalogue download stores 4 chapters, keeps the last catalogue page as the update
		// URL, and saves the cover at the site's file size.
		assertEquals(TestSite.url("/book/1/list3.html"), stored.getUpdateUrl());
		assertEquals(TestSite.read("/img/cover.png").length, new File(stored.getImage()).length());
	}

	@Test
	public void bookmarkBridgeAnswersTheAppsOwnPagesAlone() throws Exception {
		readSomewhere();
		DuimuActivity main = startMain();
		WebView view = page(main);
		DuimuActivity.BookMarkObject bridge = (DuimuActivity.BookMarkObject) shadowOf(view).getJavascriptInterface("bookMarks");
		shadowOf(view).getWebViewClient().onPageStarted(view, TestSite.url("/book/1.html"), null);
		assertEquals("", bridge.getBookMarkList());
		shadowOf(view).getWebViewClient().onPageStarted(view, "file:///sdcard/com.solleto/index.html", null);
		assertTrue(bridge.getBookMarkList().contains("读过的书 第九章"));
	}

	@Test
	public void pagesTheBrowserCannotHandleLeaveItUsable() throws Exception {
		final DuimuActivity main = startMain();
		page(main).loadUrl(TestSite.url("/book/9.html"));
		finishLoading(main);
		final View toolbarButton = main.findViewById(R.id.btntoolbar);
		waitUntil(() -> toolbarButton.getVisibility() == View.VISIBLE);
		toolbarButton.performClick();
		// Both buttons show a waiting dialog that must close again for a book page the toolbar
		// cannot use, so the screen stays usable.
		for (int button : new int[] { R.id.btndownlist, R.id.btndown }) {
			main.findViewById(button).performClick();
			final Dialog wait = ShadowDialog.getLatestDialog();
			assertTrue(wait.isShowing());
			waitUntil(() -> !wait.isShowing());
		}

		// With checkActivities(true), Robolectric throws when an activity is started for an intent
		// nothing resolves. The tar download callback therefore passes only if it starts no such
		// activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(page(main)).getDownloadListener().onDownloadStart(TestSite.url("/book/1.tar"), "", "", "application/x-tar", 10);
	}
}
