/*
 * Reads the test site's pages through the app's parsing layers. It covers the expression parser,
 * the recogniser that sorts pages into book, chapter or unknown, and book and chapter resources.
 * It also covers parse flows with redirects and links, remote chapters with text or images,
 * chapter lists spread over several pages, the backend's remote parser, and books in the formatted
 * form a page links to. Every URL comes from TestSite.url, so all requests reach the same local
 * server.
 */
package com.solleto.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solleto.AppTestCase;
import com.solleto.TestSite;
import com.solleto.parse.ParseFlow;
import com.solleto.parse.ParseFlowClient;
import com.solleto.parse.ParseRule;
import com.solleto.parse.RemoteParser;
import com.solleto.pojo.Download;
import com.solleto.read.Book;
import com.solleto.read.Chapter;
import com.solleto.read.RemoteChapter;
import com.solleto.resource.book.BaseBook;
import com.solleto.util.HttpUtil;
import com.solleto.util.Parser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

public class SiteReadingTest extends AppTestCase {

	/** pojo.Download's list loading, reached the way its subclasses reach it. */
	static class ListLoader extends Download {
		/**
		 * loadUnFormatChapterList follows the list pages from url; only the chapter list of its
		 * result is kept.
		 */
		ArrayList<Chapter> load(String url) {
			return loadUnFormatChapterList(url).chapters;
		}
	}

	/**
	 * Appends each name followed by a bar, so two chapters a and b give a|b|.
	 */
	private static String names(ArrayList<Chapter> chapters) {
		StringBuilder sb = new StringBuilder();
		for (Chapter c : chapters)
			sb.append(c.getChapterName()).append('|');
		return sb.toString();
	}

	@Test
	public void parserAnswersTheExpressionsTheCodeWrites() throws Exception {
		Parser parser = new Parser(HttpUtil.getString(TestSite.url("/fbook/index.html")));
		// The icon href comes back relative, as written, while the book link compares equal to a
		// full site URL.
		assertArrayEquals(new String[] { "/img/icon.png" }, parser.eval("link[rel='shortcut icon']/@href"));
		assertArrayEquals(new String[] { TestSite.url("/fbook/book.xml") }, parser.eval("link[type=\"resource/book\"]/@href"));
		parser.dispose();
	}

	@Test
	public void recogniseTypeTellsBookChapterAndUnknownPagesApart() throws Exception {
		ResourceRecognizer recognizer = ResourceRecognizer.getInstance();
		// A book page is type 1, and a chapter page gets another nonzero type; the same book page
		// under localhost gets 0, so recognition depends on the host and not only on the path.
		assertEquals(1, recognizer.recogniseType(TestSite.url("/book/1.html")));
		int chapter = recognizer.recogniseType(TestSite.url("/book/1/2.html"));
		assertNotEquals(0, chapter);
		assertNotEquals(1, chapter);
		assertEquals(0, recognizer.recogniseType(TestSite.url("/book/1.html").replace("127.0.0.1", "localhost")));
	}

	@Test
	public void bookPageGivesItsFirstListPageAndTheNext() throws Exception {
		String url = TestSite.url("/book/1.html");
		// recognise takes both the URL and the page text already fetched.
		BaseBook res = (BaseBook) ResourceRecognizer.getInstance().recognise(url, HttpUtil.getString(url));
		res.load();
		Book book = res.getBook();
		assertEquals("测试小说", book.getName());
		assertEquals("张三", book.getAuthor());
		assertEquals(TestSite.url("/img/cover.png"), book.getImage());
		assertEquals(url, book.getUrl());
		assertEquals("第一章 开始|第二章 远行|", names(book.getChapters()));
		assertEquals(TestSite.url("/book/1/2.html"), book.getChapters().get(1).getUrl());
		// load reads only the first list page; the URL of the second list page is kept for a later
		// call.
		assertEquals(TestSite.url("/book/1/list2.html"), book.getNextListUrl());
	}

	@Test
	public void redirectsThatLeadNowhereLeaveTheChildLinksFollowed() throws Exception {
		// ListUrl finds nothing on a list page; BookUrl is sent to a host the backend has no
		// rules for; NextListUrl is a child link.
		ParseRule rule = new ParseRule();
		rule.loadXml("<ParseRule><Rules><ChapterName><Node><Type>1</Type></Node></ChapterName>"
				+ "<ListUrl><Node><Type>0</Type></Node></ListUrl><NextListUrl><Node><Type>0</Type></Node></NextListUrl>"
				+ "<BookUrl><Node><Type>0</Type><Replaces><Replace>^.*$|||http://localhost/1.html</Replace></Replaces></Node></BookUrl>"
				+ "</Rules><Flows><ListPage><Flow><Rules>ChapterName,ListUrl,BookUrl,NextListUrl</Rules>"
				+ "<RedirectRules>ListUrl,BookUrl</RedirectRules>"
				+ "<Links><NextListUrl><Flow><Rules>ChapterName</Rules></Flow></NextListUrl></Links></Flow></ListPage></Flows></ParseRule>");
		ParseFlow flow = rule.getFlow("ListPage");
		final ArrayList<String> pages = new ArrayList<String>();
		flow.setParseFlowClient(new ParseFlowClient() {
			public void onFlowStart(String url, String flowName) {
			}

			public void onFlowPageEnd(String url, String flowName, HashMap<String, String> result,
					HashMap<String, String[]> arrResult) {
				pages.add(url);
			}

			public void onFlowEnd(String url, String flowName) {
			}
		});
		flow.work(TestSite.url("/book/1/list.html"), "ListPage");
		// Exactly two pages end, in order: the list page and then the page its NextListUrl link
		// leads to.
		assertEquals(Arrays.asList(TestSite.url("/book/1/list.html"), TestSite.url("/book/1/list2.html")), pages);
	}

	@Test
	public void chapterPageGivesItsBookAndItself() throws Exception {
		String url = TestSite.url("/book/1/2.html");
		com.solleto.resource.book.Book res = new com.solleto.resource.book.Book(url);
		// With an empty book page given, load still finds the book's URL and name, and the
		// chapter's order 1, starting from the chapter page.
		res.setBookPage("");
		res.load();
		assertEquals(TestSite.url("/book/1.html"), res.getBook().getUrl());
		assertEquals("测试小说", res.getBook().getName());
		assertEquals(1, res.getChapter().getOrder());
		assertEquals("a chapter page's list is read whole", "", res.getBook().getNextListUrl());
	}

	@Test
	public void remoteChaptersLoadTextAndImages() throws Exception {
		RemoteChapter text = new RemoteChapter();
		text.setUrl(TestSite.url("/book/1/1.html"));
		text.load();
		assertEquals(Chapter.TYPE_TEXT, text.getType());
		assertTrue(new String(text.getText()).contains("他望着远方的群山"));

		RemoteChapter images = new RemoteChapter();
		images.setUrl(TestSite.url("/book/1/3.html"));
		images.load();
		assertEquals(Chapter.TYPE_IMAGE, images.getType());
		assertEquals(2, images.getImages().length);
		// The second image is saved to a local file as long as the site's p2.png, which TestSite
		// serves unchanged.
		assertEquals(TestSite.read("/img/p2.png").length, new File(images.getImages()[1]).length());
	}

	@Test
	public void chapterListRunsThroughEveryListPage() throws Exception {
		// Runs through list.html and each following list page, four chapters in all, numbered from
		// 0 so the fourth has order 3.
		ArrayList<Chapter> chapters = new ListLoader().load(TestSite.url("/book/1/list.html"));
		assertEquals("第一章 开始|第二章 远行|第三章 插图|第四章 归来|", names(chapters));
		assertEquals(3, chapters.get(3).getOrder());
	}

	@Test
	public void remoteParserAnswersThroughTheBackend() throws Exception {
		// The backend answers for the named rules on this page, and NextListUrl is returned
		// relative, as the page writes it.
		HashMap<String, String[]> result = new RemoteParser().parse(TestSite.url("/book/1/list.html"), "",
				new String[] { "ChapterName", "NextListUrl" }, false);
		assertArrayEquals(new String[] { "第一章 开始", "第二章 远行" }, result.get("ChapterName"));
		assertArrayEquals(new String[] { "list2.html" }, result.get("NextListUrl"));
	}

	@Test
	public void pageLinkingAFormattedBookLoadsIt() throws Exception {
		String url = TestSite.url("/fbook/index.html");
		BaseBook res = (BaseBook) ResourceRecognizer.getInstance().recognise(url, HttpUtil.getString(url));
		res.load();
		Book book = res.getBook();
		// A page that links a resource/book file yields a TYPE_FORMAT book with that file's
		// chapters, the second flagged VIP.
		assertEquals(Book.TYPE_FORMAT, book.getType());
		assertEquals("格式化的书", book.getName());
		assertEquals("序章|付费章|", names(book.getChapters()));
		assertTrue(book.getChapters().get(1).getIsVip());
		Chapter first = book.getChapters().get(0);
		first.load();
		// The first chapter loads on its own, and its text decodes as UTF-8.
		assertTrue(new String(first.getText(), "UTF-8").startsWith("序章的文字"));
	}
}
