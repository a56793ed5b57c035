/*
 * A list-only download: init fetches the next chapter list page and stores the book's update point
 * and new chapters in the database, while startDownload transfers nothing and reports completion
 * at once.
 */
package com.solleto.pojo;

import android.content.Context;

import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.util.HttpUtil;

import java.util.ArrayList;

public class DownloadList extends Download {
	private static final long serialVersionUID = 1L;
	/**
	 * These hide Download's fields of the same names; the overrides here read and write only these
	 * copies.
	 */
	private Book book;
	private String nextListUrl;

    public DownloadList(){
    	setDownloadedSize(0);
    	setTotalSize(1);
    }
    
    public void setNextListUrl(String url){
    	nextListUrl  = url;
    }
    
    public String getNextListUrl(){
    	return nextListUrl;
    }
    
	@Override
	public Book getBook() {
		return book;
	}
	
	@Override
	public void setBook(Book book) {
		this.book = book;
	}
	
	@Override
	public String getDownloadId() {
		return String.valueOf(this.book.getId());
	}

	@Override
	public String getType() {
		return "list";
	}
	
	@Override
	public void startDownload() {
		// Total is 1 from the constructor, so setting downloaded to 1 makes the download complete.
		setDownloadedSize(1);
		notifyStatus(0,null);	
		release();
	}

	@Override
	public void release() {

	}

	@Override
	public void init(Context context) {		
		String url = this.nextListUrl;
		if(url!=null&&url.length()>0){
			LoadListResult result;
			if(book.getType()==Book.TYPE_FORMAT){
				result = loadFormatChapterList(url);
			}
			else{	
				// Orders are shifted by the book's own chapter count, since this class keeps no
				// chapter list; the new chapters are stored but not added here.
				int order =  book.getChapters().size();		
				result = loadUnFormatChapterList(url);
				for(com.solleto.read.Chapter c : result.chapters){
					c.setBookUrl(book.getUrl());
					c.setOrder(c.getOrder()+order);
				}
			}
			book.setUpdateUrl(result.updateUrl);
			book.setUpdateSize(HttpUtil.getLength(result.updateUrl));
			BookOperation bo = new BookOperation(context);
			bo.update(book);
			ArrayList<Chapter> cs = Chapter.transform(result.chapters);
			ChapterOperation co = new ChapterOperation(context);
			co.bulkInsert(cs, book.getId());
		}
	}
}
