package com.solleto.resource.book;

import com.solleto.parse.ParseFlow;
import com.solleto.parse.ParseFlowClient;
import com.solleto.parse.ParseRule;
import com.solleto.read.Chapter;
import com.solleto.read.RemoteChapter;
import com.solleto.util.HttpUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A book read with its host's parse rules. The url is a book page, a list page or a chapter page
 * (the host's BookPage, ListPage and ChapterPage flows). Only the first list page is read, and its
 * next list page is handed on as nextListUrl for the reader and the downloads to page on. A chapter
 * page's list is read to the last page: the reader takes the chapter it opens as placed already.
 */
public class Book extends BaseBook {
	private String page = "";

	public Book(String url) {
		super(url);
	}

	/**
	 * The page already fetched for the url; "" has load() fetch it.
	 */
	public void setBookPage(String page) {
		this.page = page;
	}

	@Override
	public void load() {
		try {
			ParseRule rule = ParseRule.getParseRule(url);
			if (rule == null)
				return;
			String flowName = rule.getFlowName(url);
			com.solleto.read.Book b = new com.solleto.read.Book();
			b.setType(com.solleto.read.Book.TYPE_UNFORMAT);
			String listUrl = url;
			String listPage = page;
			String chapterName = null;
			if (flowName.equals("BookPage") || flowName.equals("ChapterPage")) {
				HashMap<String, String> result = run(rule, flowName, url, page, false).result;
				listUrl = absolute(url, result.get("ListUrl"));
				listPage = "";
				if (flowName.equals("BookPage")) {
					b.setBookUrl(url);
					b.setName(value(result, "BookName"));
					b.setAuthor(value(result, "Author"));
					b.setImage(absolute(url, result.get("Image")));
					b.setSum(value(result, "Summary"));
				} else {
					chapterName = value(result, "ChapterTitle");
				}
			} else if (!flowName.equals("ListPage")) {
				return;
			}
			ArrayList<Chapter> chapters = new ArrayList<Chapter>();
			if (listUrl != null) {
				ListClient list = run(rule, "ListPage", listUrl, listPage, chapterName != null);
				chapters = list.chapters;
				if (b.getName().length() == 0)
					b.setName(value(list.result, "BookName"));
				if (b.getBookUrl().length() == 0)
					b.setBookUrl(absolute(listUrl, list.result.get("BookUrl")));
				b.setListUrl(listUrl);
				String next = chapterName != null ? null : absolute(listUrl, list.result.get("NextListUrl"));
				b.setNextListUrl(next == null ? "" : next);
				// The last list page is where new chapters show; pojo.Download records it when
				// there are more pages.
				if (next == null && list.lastUrl != null) {
					b.setUpdateUrl(list.lastUrl);
					b.setUpdateSize(HttpUtil.getLength(list.lastUrl));
				}
			}
			b.setUrl(b.getBookUrl().length() > 0 ? b.getBookUrl() : listUrl);
			if (chapterName != null) {
				for (Chapter c : chapters) {
					if (c.getUrl().equalsIgnoreCase(url))
						chapter = c;
				}
				if (chapter == null) {
					chapter = new RemoteChapter();
					chapter.setChapterName(chapterName);
					chapter.setUrl(url);
					chapters.add(chapter);
				}
			}
			for (Chapter c : chapters)
				c.setBookUrl(b.getUrl());
			b.setChapters(chapters);
			book = b;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static ListClient run(ParseRule rule, String flowName, String url, String page, boolean recurse) {
		ListClient client = new ListClient();
		ParseFlow flow = rule.getFlow(flowName);
		if (flow != null) {
			flow.setParseFlowClient(client);
			flow.work(url, flowName, page, recurse, false);
		}
		return client;
	}

	private static String value(HashMap<String, String> result, String name) {
		String s = result.get(name);
		return s == null ? "" : s.trim();
	}

	private static String absolute(String base, String url) throws Exception {
		if (url == null)
			return null;
		return new URL(new URL(base), url.trim()).toString();
	}

	/**
	 * Keeps the first page's values, the chapters of every page read in order, and the last page's
	 * url.
	 */
	private static class ListClient extends ParseFlowClient {
		HashMap<String, String> result = new HashMap<String, String>();
		ArrayList<Chapter> chapters = new ArrayList<Chapter>();
		String lastUrl;

		public void onFlowStart(String url, String flowName) {
		}

		public void onFlowPageEnd(String url, String flowName, HashMap<String, String> result,
				HashMap<String, String[]> arrResult) {
			if (this.result.isEmpty())
				this.result = result;
			lastUrl = url;
			String[] names = arrResult.get("ChapterName");
			String[] urls = arrResult.get("ChapterUrl");
			for (int i = 0; names != null && urls != null && i < names.length && i < urls.length; i++) {
				try {
					RemoteChapter c = new RemoteChapter();
					c.setChapterName(names[i].trim().replace("\r\n", ""));
					c.setUrl(absolute(url, urls[i]));
					chapters.add(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void onFlowEnd(String url, String flowName) {
		}
	}
}
