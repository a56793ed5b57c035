/*
 * A serializable holder with a getter and setter for each book_mark column except sync_time.
 * BookMarkOperation copies its fields to and from rows, and BookMarkListActivity passes one to
 * ReadActivity as an intent extra, which Serializable allows.
 */
package com.solleto.pojo;

import java.io.Serializable;

/**
 * A place in a book, one row of the book_mark table. Mark type 0 is the book's last-read place,
 * type 1 a bookmark the reader added.
 */
public class BookMark implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * -1 for a mark not read from the table; insert returns the new id without setting it here.
	 */
	private int id;
	private String bookUrl;
	private int chapterOrder;
	private int page;
	private int fontSize;
	/**
	 * BookMarkOperation's queries sort on this, newest first; it is kept as a long and stored as
	 * text.
	 */
	private long updateTime;
	private String summary;
	/**
	 * The value that queryByType filters on; BookMarkListActivity lists only 1.
	 */
	private int bookMarkType;
	/**
	 * A copy kept in the mark's own row; BookMarkListActivity builds its labels from the book
	 * table's name instead.
	 */
	private String bookName;
	private String chapterName;
	private String chapterUrl;
	private int bookType;

	public BookMark() {
		this.id = -1;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getBookUrl() {
		return bookUrl;
	}

	public void setBookUrl(String bookUrl) {
		this.bookUrl = bookUrl;
	}

	public int getChapterOrder() {
		return chapterOrder;
	}

	public void setChapterOrder(int chapterOrder) {
		this.chapterOrder = chapterOrder;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public int getBookMarkType() {
		return bookMarkType;
	}

	public void setBookMarkType(int bookMarkType) {
		this.bookMarkType = bookMarkType;
	}

	public String getBookName() {
		return bookName;
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public String getChapterUrl() {
		return chapterUrl;
	}

	public void setChapterUrl(String chapterUrl) {
		this.chapterUrl = chapterUrl;
	}

	public int getBookType() {
		return bookType;
	}

	public void setBookType(int bookType) {
		this.bookType = bookType;
	}
}
