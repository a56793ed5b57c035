/*
 * Tests the app's local library through its database operations: books and chapters stored as the
 * browser stores them, chapter list updates, VIP lookups, last-read places and bookmarks,
 * navigation sites, and export followed by import. Each test starts from the empty storage
 * AppTestCase prepares. store builds a fetched book with the named chapters, inserts it, and then
 * inserts its chapters under the new id.
 */
package com.solleto.operaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solleto.AppTestCase;
import com.solleto.TestSite;
import com.solleto.config.SystemConfig;
import com.solleto.pojo.Book;
import com.solleto.pojo.BookMark;
import com.solleto.pojo.Chapter;
import com.solleto.pojo.Download;
import com.solleto.pojo.UrlFavorite;
import com.solleto.read.RemoteChapter;
import com.solleto.util.ExportUtil;
import com.solleto.util.FileUtil;
import com.solleto.util.ImportUtil;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LibraryTest extends AppTestCase {
	private Context context;
	private BookOperation books;
	private ChapterOperation chapters;

	@Before
	public void openLibrary() {
		context = RuntimeEnvironment.getApplication();
		books = new BookOperation(context);
		chapters = new ChapterOperation(context);
	}

	/**
	 * Builds one RemoteChapter per name, in the given order, with a URL made from that name; only
	 * the name and the URL are set.
	 */
	private static ArrayList<com.solleto.read.Chapter> chapterList(String... names) {
		ArrayList<com.solleto.read.Chapter> list = new ArrayList<com.solleto.read.Chapter>();
		for (String name : names) {
			RemoteChapter c = new RemoteChapter();
			c.setChapterName(name);
			c.setUrl("http://site.example/book/9/" + name + ".html");
			list.add(c);
		}
		return list;
	}

	/** Stores a fetched book the way the browser's download buttons do. */
	private Book store(String... chapterNames) {
		com.solleto.read.Book fetched = new com.solleto.read.Book();
		fetched.setUrl("http://site.example/book/9.html");
		fetched.setName("九号书");
		fetched.setType(1);
		fetched.setChapters(chapterList(chapterNames));
		Book local = new Book(fetched);
		local.setCreateTime(System.currentTimeMillis());
		// The id that insert returns is set on the book before bulkInsert, so the chapters are
		// filed under that book.
		local.setId(books.insert(local));
		chapters.bulkInsert(Chapter.transform(fetched.getChapters()), local.getId());
		return local;
	}

	@Test
	public void bookIsStoredWithItsChaptersAndUpdatedWithNewOnes() {
		store("a", "b");
		Book stored = books.queryByDownloadUrl("http://site.example/book/9.html");
		assertEquals("九号书", stored.getName());
		stored.loadChapters(context);
		assertEquals(2, stored.getChapters().size());
		assertEquals("b", stored.getChapters().get(1).getChapterName());
		assertNull(books.queryByDownloadUrl("http://site.example/book/10.html"));

		// Passing a, b, c against the stored a, b returns only c, given order 2 as the third
		// chapter counting from 0; afterwards the book holds 3 chapters.
		ArrayList<Chapter> added = Book.updateChapterList(context, stored, chapterList("a", "b", "c"));
		assertEquals(1, added.size());
		assertEquals("c", added.get(0).getChapterName());
		assertEquals(2, added.get(0).getOrder());
		assertEquals(3, chapters.queryChapterByBook(stored.getId()).size());
	}

	@Test
	public void storedChaptersAreFoundByIdAndByTheVipFlagAndLoadBeforeTheirFiles() {
		Book book = store("a", "b");
		// Index 1 is chapter b; once it is marked VIP and updated, it is the only chapter
		// queryVipChapter returns.
		Chapter vip = chapters.queryChapterByBook(book.getId()).get(1);
		vip.setIsVip(true);
		chapters.update(vip);
		assertEquals("b", chapters.queryChapterByCid(String.valueOf(vip.getChapterId())).getChapterName());
		ArrayList<Chapter> vips = chapters.queryVipChapter(book.getId());
		assertEquals(1, vips.size());
		assertEquals("b", vips.get(0).getChapterName());

		RemoteChapter read = new RemoteChapter(); // an image chapter read online, then stored
		read.setType(1);
		Chapter copy = new Chapter(read);
		// A Chapter copied from an image chapter that was never downloaded has no files, so load
		// leaves the images null and does not throw.
		copy.load();
		assertNull(copy.getImages());
	}

	@Test
	public void lastReadPlaceAndBookmarksAreKeptPerBook() {
		Book book = store("a", "b", "c");
		book.loadChapters(context);
		// Two setLastRead calls for the same book leave a single type 0 bookmark holding the
		// second place: chapter order 2, page 5, whose chapter is c.
		book.setLastRead(context, 30, 1, 4);
		book.setLastRead(context, 30, 2, 5);
		BookMark last = book.getLastRead(context);
		assertEquals(2, last.getChapterOrder());
		assertEquals(5, last.getPage());
		assertEquals("c", last.getChapterName());
		assertEquals(1, new BookMarkOperation(context).queryByType(0).size());

		// Unlike the last-read place, bookmarks accumulate, so two calls give two bookmarks.
		book.addBookMark(context, 30, 0, 1, "a,第1页");
		book.addBookMark(context, 30, 1, 2, "b,第2页");
		assertEquals(2, book.getBookMarks(context).size());

		// deleteByBook, keyed by the book's URL, removes the bookmarks and the last-read place
		// together.
		new BookMarkOperation(context).deleteByBook(book.getUrl());
		assertEquals(0, book.getBookMarks(context).size());
		assertNull(book.getLastRead(context));
	}

	@Test
	public void navigationSiteIsStoredAndListed() {
		UrlFavoriteOperation sites = new UrlFavoriteOperation(context);
		UrlFavorite site = new UrlFavorite();
		site.setName("测试站");
		site.setUrl("http://site.example/");
		site.setIcon("/ico/x");
		sites.insert(site);
		UrlFavorite first = sites.queryAll().get(0);
		assertEquals("测试站", first.getName());
		assertEquals("http://site.example/", first.getUrl());
		assertEquals("/ico/x", first.getIcon());
	}

	@Test
	public void exportedBookImportsIntoAnEmptyLibraryOnce() throws Exception {
		Book book = store("a", "b");
		// The cover comes from the test site and the first chapter's text is saved to a file, so
		// the export carries both kinds of file; the second chapter stays undownloaded.
		book.setImage(Download.saveCover(book.getId(), TestSite.url("/img/cover.png")));
		books.update(book);
		Chapter first = chapters.queryChapterByBook(book.getId()).get(0);
		first.setPath(Download.saveText(book.getId(), first.getChapterId(), "第一章的文字"));
		first.saveXml();
		String zip = new ExportUtil(book.getId(), context).start();
		assertTrue(zip.length() > 0);

		// With the rows and the book's folder removed, the library is empty, and the import must
		// rebuild everything from the zip.
		chapters.deleteByBookId(book.getId());
		books.delete(book);
		FileUtil.deleteFile(new File(SystemConfig.getBookDir() + book.getId()));

		// Importing the same zip twice still leaves one book, so the second import adds no
		// duplicate.
		new ImportUtil(zip, context).start();
		new ImportUtil(zip, context).start();
		assertEquals(1, books.queryAllBook().size());
		Book imported = books.queryByDownloadUrl(book.getUrl());
		assertTrue(new File(imported.getImage()).length() > 0);
		ArrayList<Chapter> importedChapters = chapters.queryChapterByBook(imported.getId());
		assertEquals(2, importedChapters.size());
		Chapter text = importedChapters.get(0);
		assertTrue(text.getDownloaded());
		text.load();
		assertEquals("第一章的文字", new String(text.getText()));
		// The download state is carried through the import: the chapter that had a file is
		// downloaded, and the other is not.
		assertTrue(!importedChapters.get(1).getDownloaded());
	}
}
