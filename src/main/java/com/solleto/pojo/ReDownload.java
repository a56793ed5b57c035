package com.solleto.pojo;

import android.content.Context;

import com.solleto.config.SystemConfig;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.util.FileUtil;
import com.solleto.util.HttpUtil;

import java.io.File;
import java.util.ArrayList;

public class ReDownload extends Download{
	
	/**
	 * Re-downloads a book from scratch: refetches the chapter list, clears stored chapters, stores
	 * the list again and makes every chapter part of the download.
	 */
	public void init(Context context){
		try {
			Book book=getBook();
			LoadListResult resultlist=null;
			if(book.getType()==Book.TYPE_UNFORMAT){
				resultlist=loadUnFormatChapterList(book.getListUrl());
				// Chapters from type 1 lists are stamped with the book's URL.
				for(com.solleto.read.Chapter chapter:resultlist.chapters){
					chapter.setBookUrl(book.getUrl());
				}
			}else{
				resultlist=loadFormatChapterList(book.getListUrl());
			}
			// The old chapters go only once a new list has come; an unreachable list gives none
			// and leaves the book as it was, with nothing to download.
			if(resultlist.chapters.isEmpty()){
				setDownloadedSize(0);
				setTotalSize(0);
				return;
			}
			deleteBook(book);
			book.setUpdateUrl(resultlist.updateUrl);
			book.setUpdateSize(HttpUtil.getLength(resultlist.updateUrl));
			BookOperation bookOpr=new BookOperation(context);
			bookOpr.update(book);
			
			ArrayList<Chapter> chapters=Chapter.transform(resultlist.chapters);		
			ChapterOperation co=new ChapterOperation(context);
			// The list returned by the insert, not the transformed one, becomes the download set.
			chapters=co.bulkInsert(chapters,book.getId());
			setTotalSize(chapters.size());
			setChapters(chapters);
		} catch (Exception e) {
			// A failure leaves nothing to download, as UpdateDownload's does, rather than a
			// finished download of chapters that were never stored.
			e.printStackTrace();
			setDownloadedSize(0);
			setTotalSize(0);
		}
	}
	
	private void deleteBook(Book book) {
		FileUtil.deleteFile(new File(SystemConfig.getBookDir()+File.separator+book.getId()+File.separator),"cover");
		ChapterOperation co=new ChapterOperation(context);
		co.deleteByBookId(book.getId());
	}

	private static Boolean parseBoolean(String str){
		switch(str.length()){
		case 1:
			if("1".equals(str)){
				return true;
			}
			break;
		case 4:
			if("true".equalsIgnoreCase(str)){
				return true;
			}
			break;
		case 2:
			if("on".equals(str)){
				return true;
			}
			break;
		}
		return false;
	}
	
}
