package com.solleto.resource;

import com.solleto.parse.ParseRule;
import com.solleto.resource.book.Book;
import com.solleto.resource.book.FormatBook;
import com.solleto.util.Parser;

import java.net.URL;

/**
 * Tells from a host's parse rules what a url shows, and which loader reads a page.
 */
public class ResourceRecognizer {
	public static final int TYPE_NONE = 0;
	public static final int TYPE_BOOK = 1;
	public static final int TYPE_PAGE = 2;

	private static ResourceRecognizer instance;

	public static synchronized ResourceRecognizer getInstance() {
		if (instance == null)
			instance = new ResourceRecognizer();
		return instance;
	}

	/**
	 * TYPE_BOOK for a url of the host's BookPage pattern, TYPE_PAGE for one of its other patterns
	 * (a chapter or list page), TYPE_NONE otherwise or when the host has no rules.
	 */
	public int recogniseType(String url) {
		if (url == null || !url.startsWith("http"))
			return TYPE_NONE;
		ParseRule rule = ParseRule.getParseRule(url);
		if (rule == null)
			return TYPE_NONE;
		String flowName = rule.getFlowName(url);
		if (flowName.equals("BookPage"))
			return TYPE_BOOK;
		return flowName.length() > 0 ? TYPE_PAGE : TYPE_NONE;
	}

	/**
	 * A page that links a formatted book is read as that book, any other with the host's rules.
	 */
	public Object recognise(String url, String page) throws Exception {
		Parser parser = new Parser(page);
		String[] bookUrl = parser.eval("link[type=\"resource/book\"]/@href");
		parser.dispose();
		if (bookUrl.length > 0)
			return new FormatBook(new URL(new URL(url), bookUrl[0]).toString());
		Book book = new Book(url);
		book.setBookPage(page);
		return book;
	}
}
