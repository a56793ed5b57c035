package com.solleto.resource.book;

import com.solleto.favorite.BookFavorite;
import com.solleto.read.Chapter;

/**
 * Loads a book from its url. load() swallows failures and leaves getBook() null.
 */
public abstract class BaseBook {
	protected String url;
	protected com.solleto.read.Book book;
	protected Chapter chapter;

	public BaseBook(String url) {
		this.url = url;
	}

	public abstract void load();

	public com.solleto.read.Book getBook() {
		return book;
	}

	/**
	 * The chapter the loaded page itself is, or null.
	 */
	public Chapter getChapter() {
		return chapter;
	}

	/**
	 * The page a person opens for a book's url, as a cloud favourite's page url is worked out.
	 */
	public static String getPageUrl(String url) {
		BookFavorite favorite = new BookFavorite();
		favorite.setUrl(url);
		return favorite.getPageUrl();
	}
}
