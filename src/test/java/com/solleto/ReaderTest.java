/*
 * Drives the reading screen under Robolectric against the test site and checks what it shows and
 * stores. Most tests open ReadActivity with a "book", "bookmark" or "url" extra and wait until the
 * chapter list has loaded and a page is on show. They then turn pages by touch and pick chapters,
 * fonts, styles and bookmarks through the options menu. Each action is followed by a waitUntil
 * poll, so background chapter loads finish before the next assertion. The helpers read the private
 * adapter field by reflection and search readview's direct children for the spinner and the
 * PageView, so they depend on that field name and that layout.
 */
package com.solleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solleto.adapter.PageAdapter;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.pojo.BookMark;
import com.solleto.read.Book;
import com.solleto.read.RemoteChapter;
import com.solleto.reader.TextPager;
import com.solleto.util.DisplayUtil;
import com.solleto.view.PageView;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTestCase {

	/** The book as the browser's Read hands it over. */
	private static Book siteBook() throws Exception {
		// Each call parses the book page anew, so a test that calls it again after reading sees
		// only what the app has stored, such as the last-read place.
		com.solleto.resource.book.Book res = new com.solleto.resource.book.Book(TestSite.url("/book/1.html"));
		res.load();
		return res.getBook();
	}

	private static Intent intent(String name, java.io.Serializable value) {
		// The extra names must match what ReadActivity reads; these tests use "book", "bookmark"
		// and "url".
		return new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class).putExtra(name, value);
	}

	private static ActivityController<ReadActivity> open(Intent intent) throws Exception {
		// show() starts the activity, but the title and page are filled in later. The wait needs
		// all three: the adapter is set, it is no longer loading the list, and the page is
		// settled.
		final ActivityController<ReadActivity> controller = show(Robolectric.buildActivity(ReadActivity.class, intent));
		waitUntil(() -> adapter(controller.get()) != null && !adapter(controller.get()).isLoadingList
				&& settled(controller.get()));
		return controller;
	}

	static PageAdapter adapter(ReadActivity reader) throws Exception {
		// The field is private, so it is read by reflection; renaming it in ReadActivity makes
		// getDeclaredField throw NoSuchFieldException in every test here.
		Field f = ReadActivity.class.getDeclaredField("adapter");
		f.setAccessible(true);
		return (PageAdapter) f.get(reader);
	}

	/** The page is on show: the spinner that a loading chapter shows is gone. */
	static boolean settled(ReadActivity reader) {
		// Only readview's direct children are checked: any visible ProgressBar among them means
		// not settled. A PageView must also be present and the title must be non-empty.
		RelativeLayout readview = (RelativeLayout) reader.findViewById(R.id.readview);
		for (int i = 0; i < readview.getChildCount(); i++) {
			if (readview.getChildAt(i) instanceof ProgressBar && readview.getChildAt(i).getVisibility() == View.VISIBLE)
				return false;
		}
		return pageView(reader) != null && title(reader).length() > 0;
	}

	static PageView pageView(ReadActivity reader) {
		// Returns null until the PageView has been added, which is why settled and open can poll
		// this before the page exists.
		RelativeLayout readview = (RelativeLayout) reader.findViewById(R.id.readview);
		for (int i = 0; i < readview.getChildCount(); i++) {
			if (readview.getChildAt(i) instanceof PageView)
				return (PageView) readview.getChildAt(i);
		}
		return null;
	}

	private static String title(ReadActivity reader) {
		return ((TextView) reader.findViewById(R.id.title)).getText().toString();
	}

	/** Touches the right half of the page to go on, the left half to go back. */
	private static void touch(final ReadActivity reader, boolean forward) throws Exception {
		final PageAdapter adapter = adapter(reader);
		final int order = adapter.getCurrentOrder(), page = adapter.getCurrentPage();
		PageView pv = pageView(reader);
		long now = SystemClock.uptimeMillis();
		// A single ACTION_UP with no ACTION_DOWN is sent, 10 px in from the chosen edge at y =
		// 100; on a 480 px wide view a forward touch lands at x = 470. The test relies on the page
		// view turning the page on the up event alone.
		pv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, forward ? pv.getWidth() - 10 : 10, 100, 0));
		// The turn counts whether the page number or the chapter order changed, so a turn across a
		// chapter end counts too; there the page goes back to 0 while the order moves on.
		waitUntil(() -> (adapter.getCurrentOrder() != order || adapter.getCurrentPage() != page) && settled(reader));
	}

	static void menu(ReadActivity reader, String item) {
		// The menu is filled through onPrepareOptionsMenu and items are found by their visible
		// title, so these strings must match the activity's item titles exactly.
		RoboMenu menu = new RoboMenu(reader);
		reader.onPrepareOptionsMenu(menu);
		menu.findMenuItem(item).click();
	}

	private static void chooseChapter(final ReadActivity reader, final int position) throws Exception {
		final PageAdapter adapter = adapter(reader);
		menu(reader, "目录");
		// The chapter list appears as the latest alert dialog, whose view is a ListView. The wait
		// assumes that a chapter's order equals its position in that list.
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		((ListView) shadowOf(list).getView()).performItemClick(null, position, 0);
		waitUntil(() -> adapter.getCurrentOrder() == position && settled(reader));
	}

	private static Bitmap drawn(View view) {
		// The view is rendered at its current size into a fresh ARGB bitmap, so the tests can
		// compare pixels before and after a change.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void pagesTurnForwardAcrossAChapterEndAndBack() throws Exception {
		Book book = siteBook();
		// The book page itself lists two chapters. The 1/4 counter shows that the remaining list
		// pages were also fetched, giving four chapters.
		assertEquals(2, book.getChapters().size());
		ReadActivity reader = open(intent("book", book)).get();
		assertEquals("第一章 开始", title(reader));
		assertEquals("the other list pages, paged through the remote parser", "1/4",
				((TextView) reader.findViewById(R.id.pages)).getText().toString());
		int pages = 0;
		// Starting at page 0, each forward touch moves one page, so pages ends as the page count
		// of chapter one. If that chapter has 3 pages, it takes 3 touches; one touch back then
		// lands on page index 2, which is also the last-read page stored.
		while (adapter(reader).getCurrentOrder() == 0) {
			touch(reader, true);
			pages++;
		}
		assertTrue(pages > 1);
		assertEquals("第二章 远行", title(reader));
		touch(reader, false);
		assertEquals("第一章 开始", title(reader));
		assertEquals(pages - 1, adapter(reader).getCurrentPage());
		assertEquals(pages - 1, siteBook().getLastRead(reader).getPage());
	}

	@Test
	public void chapterListJumpsAndTheImageChapterIsPaged() throws Exception {
		ReadActivity reader = open(intent("book", siteBook())).get();
		chooseChapter(reader, 2);
		assertEquals("第三章 插图", title(reader));
		// This asserts that the chapter at index 2 has type 1.
		assertEquals(2, adapter(reader).getChapters().get(2).getType() + 1);
		Bitmap first = adapter(reader).getCurrent().page;
		// The centre pixel of each page's bitmap is compared with a different expected colour,
		// showing that the two pages hold different images.
		assertEquals(Color.rgb(0x33, 0xaa, 0x66), first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
		touch(reader, true);
		assertEquals(1, adapter(reader).getCurrentPage());
		Bitmap second = adapter(reader).getCurrent().page;
		assertEquals(Color.rgb(0xaa, 0x88, 0x33), second.getPixel(second.getWidth() / 2, second.getHeight() / 2));
		chooseChapter(reader, 3);
		assertEquals("第四章 归来", title(reader));
	}

	@Test
	public void largerFontAndNightStyleChangeThePageAndAreKept() throws Exception {
		ReadActivity reader = open(intent("book", siteBook())).get();
		PageView pv = pageView(reader);
		Bitmap day = drawn(pv);
		// pages is 1 only when the adapter already has a current page; it is asserted at the end.
		int pages = adapter(reader).getCurrent() == null ? 0 : 1;
		menu(reader, "字体");
		AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
		((SeekBar) font.findViewById(R.id.changesize)).setProgress(10);
		font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted work of the confirm click, so the adapter and the view are updated
		// before they are read.
		ShadowLooper.idleMainLooper();
		assertEquals(DisplayUtil.dip2px(reader, 30), adapter(reader).getFont());
		Bitmap bigger = drawn(pv);
		assertFalse(day.sameAs(bigger));

		menu(reader, "风格");
		// Item 1 of the style dialog is expected to give style 2, and the page must draw
		// differently from the larger-font drawing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(2, pv.getStyle());
		assertFalse(bigger.sameAs(drawn(pv)));

		// A new activity reads the font and the style back, which shows that they were saved and
		// not merely kept by the first activity.
		reader = open(intent("book", siteBook())).get();
		assertEquals(DisplayUtil.dip2px(reader, 30), adapter(reader).getFont());
		assertEquals(2, pageView(reader).getStyle());
		assertEquals(1, pages);
	}

	@Test
	public void lastReadPlaceIsRestoredAndOpensFromLinksAndLists() throws Exception {
		ActivityController<ReadActivity> first = open(intent("book", siteBook()));
		chooseChapter(first.get(), 1);
		// The chosen chapter must survive the end of this activity's lifecycle for the next open
		// to start at chapter two.
		first.pause().stop().destroy();
		assertEquals("第二章 远行", title(open(intent("book", siteBook())).get()));

		BookMark last = siteBook().getLastRead(RuntimeEnvironment.getApplication());
		assertEquals("第二章 远行", title(open(intent("bookmark", last)).get()));

		DuimuActivity main = Robolectric.buildActivity(DuimuActivity.class).setup().get();
		WebView page = (WebView) main.getTabHost().getCurrentView();
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "bookmark://" + last.getId());
		Intent fromLink = shadowOf(main).getNextStartedActivity();
		assertEquals("第二章 远行", title(open(fromLink).get()));
		((ListView) main.findViewById(R.id.lvhistory)).performItemClick(null, 0, 0);
		assertEquals("第二章 远行", title(open(shadowOf(main).getNextStartedActivity()).get()));

		// Opening by a chapter URL goes straight to that chapter; 3/4 shows that the whole list
		// arrived, with the chapter placed third.
		ReadActivity byUrl = open(new Intent(main, ReadActivity.class).putExtra("url", TestSite.url("/book/1/3.html"))).get();
		assertEquals("第三章 插图", title(byUrl));
		assertEquals("3/4", ((TextView) byUrl.findViewById(R.id.pages)).getText().toString());
	}

	@Test
	public void chapterOpenedFromALaterListPageTakesItsPlaceAsTheListArrives() throws Exception {
		// The adapter is built directly, with no activity, for a type-1 book whose list URL is set
		// and whose opened chapter is the fourth. The assertions right after loadList rely on the
		// list being filled by the time it returns; afterwards the orders run 0 to 3 and the
		// opened chapter holds order 3.
		Book book = new Book();
		book.setType(1);
		book.setListUrl(TestSite.url("/book/1/list.html"));
		RemoteChapter opened = new RemoteChapter();
		opened.setUrl(TestSite.url("/book/1/4.html"));
		PageAdapter adapter = new PageAdapter(RuntimeEnvironment.getApplication(), book, opened, 480, 800);
		adapter.loadList(new Handler(Looper.getMainLooper()));
		assertEquals(4, book.getChapters().size());
		for (int i = 0; i < 4; i++)
			assertEquals(i, book.getChapters().get(i).getOrder());
		assertEquals(3, adapter.getCurrentOrder());
	}

	@Test
	public void vipChapterWithNoKeyShowsItsNotice() throws Exception {
		ReadActivity reader = open(intent("url", TestSite.url("/fbook/index.html"))).get();
		assertEquals("序章", title(reader));
		chooseChapter(reader, 1);
		PageAdapter adapter = adapter(reader);
		// A key of 0 marks the chapter as having no key. The notice is paged by TextPager with the
		// same font and page size, and sameAs requires an exact pixel match with the shown page.
		assertEquals(0, adapter.getCurrentChapter().getCKey());
		Bitmap notice = new TextPager(reader, adapter.getFont(), adapter.getCurrent().page.getWidth(),
				adapter.getCurrent().page.getHeight(), "本章是vip内容，请验证后再阅读").get(0).page;
		assertTrue(notice.sameAs(adapter.getCurrent().page));
	}

	@Test
	public void bookmarkOfAShelfBookIsAddedAndReopened() throws Exception {
		// Downloading the contents while signed in puts the book on the shelf. The stored book is
		// then looked up by its download URL and reopened, and the download bar shows for it.
		signIn("marker");
		ReadActivity online = open(intent("book", siteBook())).get();
		menu(online, "下载目录");
		waitUntil(() -> "目录下载成功".equals(ShadowToast.getTextOfLatestToast()));
		com.solleto.pojo.Book stored = new BookOperation(online).queryByDownloadUrl(siteBook().getUrl());

		final ReadActivity reader = open(intent("book", stored)).get();
		assertEquals(View.VISIBLE, reader.findViewById(R.id.downloadbar).getVisibility());
		menu(reader, "加书签");
		assertEquals("成功添加书签", ShadowToast.getTextOfLatestToast());
		chooseChapter(reader, 2);
		final PageAdapter adapter = adapter(reader);
		// Advances the main looper's clock by one second between bookmark adds.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		stored.addBookMark(reader, adapter.getFont(), 2, 0, "第三章 插图,第0页");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Order 9 is past the four chapters. Three bookmarks are stored, but the dialog offers
		// two: item 0 opens chapter 2 and item 1 opens chapter 0.
		stored.addBookMark(reader, adapter.getFont(), 9, 0, "第十章,第0页"); // past the chapter list
		chooseChapter(reader, 1);

		menu(reader, "书签");
		assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitUntil(() -> adapter.getCurrentOrder() == 2 && settled(reader));
		menu(reader, "书签");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil(() -> adapter.getCurrentOrder() == 0 && settled(reader));
		assertEquals(3, stored.getBookMarks(reader).size());
	}

	@Test
	public void onlineBookMenuDownloadsAndFavouritesLikeTheToolbar() throws Exception {
		ReadActivity reader = open(intent("book", siteBook())).get();
		// While signed out, adding to favourites brings up a dialog whose message contains 登录;
		// after signIn, the same item adds the book.
		menu(reader, "收藏");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("登录"));
		signIn("reader");
		menu(reader, "收藏");
		waitUntil(() -> "成功收藏".equals(ShadowToast.getTextOfLatestToast()));

		menu(reader, "下载");
		waitUntil(() -> "已添加到列表".equals(ShadowToast.getTextOfLatestToast()));
		// The download item starts a service, recorded by Robolectric, with this action and a
		// serializable "download" extra.
		Intent queued = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.solleto.download.startdownload", queued.getAction());
		assertNotNull(queued.getSerializableExtra("download"));
		menu(reader, "下载目录");
		waitUntil(() -> "该书已下载".equals(ShadowToast.getTextOfLatestToast()));
		// Downloading the contents stores all four chapters under the shelf book's id.
		com.solleto.pojo.Book stored = new BookOperation(reader).queryByDownloadUrl(siteBook().getUrl());
		assertEquals(4, new ChapterOperation(reader).queryChapterByBook(stored.getId()).size());
	}
}
