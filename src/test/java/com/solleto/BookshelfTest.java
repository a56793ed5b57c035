/*
 * Exercises the bookshelf end to end under Robolectric: a book is added from the browser's novel
 * toolbar on the local test site, the download service fetches it, and the shelf list, its
 * long-press menu, the bookmark screens, update, update-all and redownload are driven and checked
 * against database rows and files under the book directory. The static helpers are shared with
 * other tests: downloadFromToolbar returns the stored Book, downloaded counts its chapter files,
 * and waitOff polls without idling the main looper. Because waitOff leaves broadcasts queued, the
 * first test can step the looper one task at a time and catch the shelf while a download is still
 * in progress.
 */
package com.solleto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.solleto.adapter.BookListAdapter;
import com.solleto.config.SystemConfig;
import com.solleto.download.DownloadService;
import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.Chapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class BookshelfTest extends AppTestCase {
	/**
	 * Application context for the operation classes and the Book bookmark calls; nothing else is
	 * kept between tests.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/** The toolbar's Download on the test site's book page. */
	static Book downloadFromToolbar() throws Exception {
		signIn("shelf");
		final DuimuActivity main = Robolectric.buildActivity(DuimuActivity.class).setup().get();
		((WebView) main.getTabHost().getCurrentView()).loadUrl(TestSite.url("/book/1.html"));
		finishLoading(main);
		// The toolbar button becomes visible only once the loaded page has been handled, so
		// clicking earlier would find it hidden.
		waitUntil(() -> main.findViewById(R.id.btntoolbar).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.btntoolbar).performClick();
		main.findViewById(R.id.btndown).performClick();
		// This toast is the signal that the book row has been written, so the lookup below is done
		// only after it appears.
		waitUntil(() -> "已添加到列表".equals(ShadowToast.getTextOfLatestToast()));
		// The book is found by its download URL, because the store assigns the id.
		return new BookOperation(main).queryByDownloadUrl(TestSite.url("/book/1.html"));
	}

	private static ArrayList<Chapter> chapters(Book book) {
		return new ChapterOperation(RuntimeEnvironment.getApplication()).queryChapterByBook(book.getId());
	}

	/** The chapters stored under books/<id>/, as their xml files mark them downloaded. */
	static int downloaded(Book book) {
		// Counts chapters whose books/<id>/<chapterId>.xml file exists; a chapter without a file
		// adds 0. For example, 4 stored chapters with 3 files on disk gives 3.
		int n = 0;
		for (Chapter c : chapters(book))
			n += new File(SystemConfig.getBookDir() + book.getId() + "/" + c.getChapterId() + ".xml").exists() ? 1 : 0;
		return n;
	}

	/** Waits on the download threads alone, with the shelf's broadcasts left queued. */
	static void waitOff(Callable<Boolean> condition) throws Exception {
		// Polls at most 3000 times, 10 ms apart, which is about 30 seconds. The final assertion
		// evaluates the condition once more, so a timeout fails the test instead of returning
		// silently.
		for (int i = 0; i < 3000 && !condition.call(); i++)
			Thread.sleep(10);
		assertTrue(condition.call());
	}

	private static BookListActivity shelf() {
		return show(Robolectric.buildActivity(BookListActivity.class)).get();
	}

	private static AlertDialog longPress(BookListActivity shelf) {
		ListView list = (ListView) shelf.findViewById(R.id.booklist);
		// Position 0 means the menu is always opened for the first row of the shelf.
		assertTrue("handled, so no tap follows", list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A frame that moves the list, which lays its rows out again from what its adapter holds. */
	private static void moveList(View list) {
		// Moving the top edge by one pixel changes the bounds, which forces a fresh layout of the
		// rows.
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom());
	}

	private static long timerThreads() {
		// java.util.Timer names its threads "Timer-" plus a serial by default, so this counts the
		// live timer threads in the process.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	private static void chapterPage(String path, String title) {
		TestSite.put(path, ("<html><head><meta charset=\"utf-8\"></head><body><h1 class=\"title\">" + title
				+ "</h1><div class=\"content\">" + title + "的文字。</div></body></html>").getBytes());
	}

	@Test
	public void toolbarDownloadFillsTheShelfWithProgressThenReadsOffline() throws Exception {
		final Book book = downloadFromToolbar();
		BookListActivity shelf = shelf();
		// Called with start id 1; the restart produces no download of its own here, and the
		// pending start is run by runServices next.
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1); // restarted by the system
		runServices();
		// waitOff keeps the shelf's progress broadcasts undelivered, so the loop below can observe
		// them one at a time.
		waitOff(() -> downloaded(book) == 4);
		BookListAdapter adapter = (BookListAdapter) ((ListView) shelf.findViewById(R.id.booklist)).getAdapter();
		// Runs at most 100 main-looper tasks, one at a time, until the first row reports
		// downloading, so the in-progress state is seen before the completion broadcast clears it.
		for (int i = 0; i < 100 && !adapter.getBooks().get(0).downloading; i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(adapter.getBooks().get(0).totalSize == 4);
		// Idling delivers the remaining broadcasts, including the one that ends the download and
		// shows the toast counting the 4 new chapters.
		ShadowLooper.idleMainLooper();
		assertFalse(adapter.getBooks().get(0).downloading);
		assertEquals("测试小说更新了4个章节", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(SystemConfig.getBookDir() + book.getId() + "/cover").exists());

		// With the site stopped, the reader can only succeed from the downloaded files, and the
		// download bar must stay hidden.
		TestSite.stop();
		((ListView) shelf.findViewById(R.id.booklist)).performItemClick(null, 0, 0);
		ReadActivity reader = show(Robolectric.buildActivity(ReadActivity.class, shadowOf(shelf).getNextStartedActivity())).get();
		waitUntil(() -> ReaderTest.adapter(reader) != null && ReaderTest.settled(reader));
		assertEquals(View.GONE, reader.findViewById(R.id.downloadbar).getVisibility());
		assertTrue(((Chapter) ReaderTest.adapter(reader).getCurrentChapter()).getDownloaded());
	}

	@Test
	public void shelfMenuRenamesManagesBookmarksAndDeletes() throws Exception {
		final Book book = downloadFromToolbar();
		runServices();
		waitOff(() -> downloaded(book) == 4);
		// Chapters have to be loaded on the Book before bookmarks can be added to it.
		book.loadChapters(context);
		book.addBookMark(context, 20, 1, 0, "第二章 远行,第0页");
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		book.addBookMark(context, 30, 2, 0, "第三章 插图,第0页"); // at another font than the reader's
		BookListActivity shelf = shelf();

		// Menu item 1 is rename; its dialog is the newest one and its confirm button writes the
		// new name to the store.
		shadowOf(longPress(shelf)).clickOnItem(1);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.new_book_name)).setText("改了名的书");
		rename.findViewById(R.id.confirm).performClick();
		assertEquals("改了名的书", new BookOperation(context).queryById(book.getId()).getName());

		shelf.findViewById(R.id.gotoMark).performClick();
		Activity marks = Robolectric.buildActivity(BookMarkListActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		((ListView) marks.findViewById(R.id.bookList)).performItemClick(null, 0, 0);
		ReadActivity reader = show(Robolectric.buildActivity(ReadActivity.class, shadowOf(marks).getNextStartedActivity())).get();
		waitUntil(() -> ReaderTest.adapter(reader) != null && ReaderTest.settled(reader));
		// The bookmark list opens the bookmark at chapter order 2, so the reader starts there.
		assertEquals(2, ReaderTest.adapter(reader).getCurrentOrder());
		int atBookmark = ReaderTest.adapter(reader).getCurrent().page.getWidth();
		ReaderTest.adapter(reader).goChapter(2, 0);
		// Going to chapter 2 page 0 at the reader's own settings gives the same page width as
		// opening the bookmark, even though that bookmark was stored with 30 rather than 20.
		assertEquals("laid out at the reader's font", ReaderTest.adapter(reader).getCurrent().page.getWidth(), atBookmark);

		// Menu item 5 opens the bookmark manager, which lists both bookmarks; selecting all and
		// deleting empties the list and the store.
		shadowOf(longPress(shelf)).clickOnItem(5);
		Activity manage = Robolectric.buildActivity(ManageBookMarkActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
		assertEquals(2, ((ListView) manage.findViewById(R.id.bookmarklist)).getAdapter().getCount());
		manage.findViewById(R.id.all).performClick();
		manage.findViewById(R.id.delete).performClick();
		assertEquals(0, ((ListView) manage.findViewById(R.id.bookmarklist)).getAdapter().getCount());
		assertEquals(0, book.getBookMarks(context).size());

		// A bookmark is added again so the book deletion (menu item 0) can be checked to remove
		// bookmarks along with the book.
		book.addBookMark(context, 20, 1, 0, "第二章 远行,第0页");
		shadowOf(longPress(shelf)).clickOnItem(0);
		// Deletion runs on its own thread; the book row disappears first, and the sleep gives the
		// file and chapter removal time to finish.
		waitOff(() -> new BookOperation(context).queryById(book.getId()) == null);
		Thread.sleep(100); // the delete thread's last steps
		moveList(shelf.findViewById(R.id.booklist));
		ShadowLooper.idleMainLooper();
		BookListAdapter shown = (BookListAdapter) ((ListView) shelf.findViewById(R.id.booklist)).getAdapter();
		// Rows without a book are skipped; the deleted id must be absent from every remaining row.
		assertTrue(shown.getBooks().stream().noneMatch(item -> item.book != null && item.book.getId() == book.getId()));
		assertFalse(new File(SystemConfig.getBookDir() + book.getId()).exists());
		assertEquals(0, chapters(book).size());
		assertEquals(0, new BookMarkOperation(context).queryByUrlAndType(book.getUrl(), 1).size());
	}

	@Test
	public void newChaptersAreFoundAndDownloadedByUpdateAndUpdateAll() throws Exception {
		final Book book = downloadFromToolbar();
		runServices();
		waitOff(() -> downloaded(book) == 4);
		String list3 = new String(TestSite.read("/book/1/list3.html"), "UTF-8");
		// Appends a fifth chapter link before the catalogue's closing tags, and chapterPage serves
		// a page for it.
		TestSite.put("/book/1/list3.html", list3.replace("</a></div>", "</a><a href=\"5.html\">第五章 新章</a></div>").getBytes("UTF-8"));
		chapterPage("/book/1/5.html", "第五章 新章");
		// Timer threads are counted before the shelf opens so the count can be compared again once
		// the screen is destroyed.
		long timers = timerThreads();
		ActivityController<BookListActivity> screen = show(Robolectric.buildActivity(BookListActivity.class));
		final BookListActivity shelf = screen.get();
		final ListView list = (ListView) shelf.findViewById(R.id.booklist);
		// The update button on the first row shows only after the shelf's check has found the new
		// chapter.
		waitUntil(() -> list.getChildAt(0).findViewById(R.id.update).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.update).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmation starts the download service asynchronously; runServices is called only
		// once a start is pending.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runServices();
		waitUntil(() -> downloaded(book) == 5);
		assertEquals("第五章 新章", chapters(book).get(4).getChapterName());

		// A sixth chapter is added, and this time the shelf's refresh button updates every book.
		TestSite.put("/book/1/list3.html", list3.replace("</a></div>", "</a><a href=\"5.html\">第五章 新章</a><a href=\"6.html\">第六章 又一章</a></div>").getBytes("UTF-8"));
		chapterPage("/book/1/6.html", "第六章 又一章");
		shelf.findViewById(R.id.refresh).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runServices();
		waitUntil(() -> downloaded(book) == 6);
		screen.pause().stop().destroy();
		waitOff(() -> timerThreads() == timers); // its update check has ended
	}

	@Test
	public void redownloadFetchesTheWholeBookAgain() throws Exception {
		final Book book = downloadFromToolbar();
		runServices();
		waitOff(() -> downloaded(book) == 4);
		// Records the first chapter's id and deletes a file named after it, then redownload
		// through menu item 3 is expected to leave 4 chapter files again with a different first
		// chapter id.
		int first = chapters(book).get(0).getChapterId();
		new File(SystemConfig.getBookDir() + book.getId() + "/" + first).delete();
		BookListActivity shelf = shelf();
		shadowOf(longPress(shelf)).clickOnItem(3);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runServices();
		waitUntil(() -> downloaded(book) == 4);
		assertTrue(chapters(book).get(0).getChapterId() != first);
		assertTrue(new File(SystemConfig.getBookDir() + book.getId() + "/cover").exists());

		Book stored = new BookOperation(context).queryById(book.getId());
		// Switching the host to localhost keeps the book reachable but unmatched, so redownload
		// ends with the no-chapters-to-update toast.
		stored.setListUrl(stored.getListUrl().replace("127.0.0.1", "localhost")); // a host the backend has no rules for
		new BookOperation(context).update(stored);
		shelf = shelf();
		shadowOf(longPress(shelf)).clickOnItem(3);
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
		runServices();
		waitUntil(() -> "测试小说没有章节需要更新".equals(ShadowToast.getTextOfLatestToast()));
	}
}
