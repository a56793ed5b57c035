/*
 * Plain holder for a book's name, link, author, summary and an int type, filled and read through
 * its setters and getters.
 */
package com.solleto.favorite;

public class BookFavoritInfo {
	
	/**
	 * Named values for the type field; setType takes any int, and type has no getter.
	 */
	private final static int BOOKTYPE_FORMAT = 1;
	private final static int BOOKTYPE_UNFORMAT = 0;
	
	private String bookName;
	private String url;
	private String authorName;
	private String summary;
	private int type;
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	public String getBookName() {
		return bookName;
	}
	public String getUrl() {
		return url;
	}
	public String getAuthorName() {
		return authorName;
	}
	public String getSummary() {
		return summary;
	}
	
	

}
