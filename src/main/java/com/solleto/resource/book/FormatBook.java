package com.solleto.resource.book;

import com.solleto.util.HttpUtil;
import com.solleto.util.KXMLparser;
import com.solleto.util.XML;

/**
 * A formatted book: its url answers an XML Book element (Name, Author, Image, Summary, BookUrl,
 * ListUrl, Vip), and its ListUrl the chapter list XML that read.Book.loadChapters reads.
 */
public class FormatBook extends BaseBook {

	public FormatBook(String url) {
		super(url);
	}

	@Override
	public void load() {
		try {
			XML xml = KXMLparser.parser(HttpUtil.getString(url).getBytes("UTF-8"));
			if (xml == null)
				return;
			com.solleto.read.Book b = new com.solleto.read.Book();
			b.setType(com.solleto.read.Book.TYPE_FORMAT);
			b.setUrl(url);
			b.setName(text(xml, "Name"));
			b.setAuthor(text(xml, "Author"));
			b.setImage(text(xml, "Image"));
			b.setSum(text(xml, "Summary"));
			b.setBookUrl(text(xml, "BookUrl"));
			b.setListUrl(text(xml, "ListUrl"));
			b.setIsVip(Boolean.parseBoolean(text(xml, "Vip")));
			b.loadChapters(null);
			book = b;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String text(XML xml, String name) {
		XML node = xml.find1stByName(name);
		return node == null ? "" : node.getText().trim();
	}
}
