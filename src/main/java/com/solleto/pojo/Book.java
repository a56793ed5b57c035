package com.solleto.pojo;

import android.content.Context;

import com.solleto.operaction.ChapterOperation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A book kept in the local library, one row of the book table. Its chapters live in the chapter
 * table.
 */
public class Book extends com.solleto.read.Book {
	private static final long serialVersionUID = 1L;

	private int id;
	private long createTime;
	private boolean hasUpdate;

	public Book() {
		this.id = -1;
		this.createTime = 0;
		this.hasUpdate = false;
	}

	/**
	 * Copies every field except the chapters, which callers store separately.
	 */
	public Book(com.solleto.read.Book book) {
		this();
		this.setUrl(book.getUrl());
		this.setBookUrl(book.getBookUrl());
		this.setListUrl(book.getListUrl());
		this.setNextListUrl(book.getNextListUrl());
		this.setType(book.getType());
		this.setName(book.getName());
		this.setAuthor(book.getAuthor());
		this.setImage(book.getImage());
		this.setIsVip(book.getIsVip());
		this.setSum(book.getSum());
		this.setFrom(book.getFrom());
		this.setFromId(book.getFromId());
		this.setUpdateUrl(book.getUpdateUrl());
		this.setUpdateSize(book.getUpdateSize());
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public boolean getHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}

	/**
	 * Always reads the stored chapters, so chapters inserted since the last call show up.
	 */
	@Override
	public void loadChapters(Context context) {
		ChapterOperation co = new ChapterOperation(context);
		setChapters(Chapter.chaptersToReadChapters(co.queryChapterByBook(id)));
	}

	/**
	 * Stores the chapters of a fetched list whose url is not stored yet, ordered after the stored
	 * ones, and returns them with their new ids.
	 */
	public static ArrayList<Chapter> updateChapterList(Context context, Book book,
			ArrayList<com.solleto.read.Chapter> list) {
		ChapterOperation co = new ChapterOperation(context);
		ArrayList<Chapter> stored = co.queryChapterByBook(book.getId());
		HashSet<String> urls = new HashSet<String>();
		for (Chapter c : stored) {
			urls.add(c.getUrl().toLowerCase());
		}
		ArrayList<Chapter> added = new ArrayList<Chapter>();
		for (com.solleto.read.Chapter c : list) {
			if (!urls.contains(c.getUrl().toLowerCase())) {
				Chapter chapter = new Chapter(c);
				chapter.setOrder(stored.size() + added.size());
				chapter.setBookUrl(book.getUrl());
				added.add(chapter);
			}
		}
		return co.bulkInsert(added, book.getId());
	}
}
