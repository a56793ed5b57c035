/*
 * Refreshes a stored book's chapter list and queues for download the chapters
 * Book.updateChapterList returns for it, after saving the list's update URL and length on the
 * book. A null list or any exception sets both sizes to zero, leaving nothing to download.
 */
package com.solleto.pojo;

import android.content.Context;

import com.solleto.operaction.BookOperation;
import com.solleto.util.HttpUtil;

import java.util.ArrayList;

public class UpdateDownload extends Download{
	private static final long serialVersionUID = 1L;

	public void init(Context context){
		try{
			BookOperation bo=new BookOperation(context);
			Book book=getBook();		
			LoadListResult resultlist=null;
			if(book.getType()==Book.TYPE_UNFORMAT){
				resultlist=loadUnFormatChapterList(book.getListUrl());
				// Chapters from an unformatted list are tagged with the book's own URL.
				for(com.solleto.read.Chapter chapter:resultlist.chapters){
					chapter.setBookUrl(book.getUrl());
				}
			}else{
				resultlist=loadFormatChapterList(book.getListUrl());
			}			
			book.setUpdateUrl(resultlist.updateUrl);
			book.setUpdateSize(HttpUtil.getLength(resultlist.updateUrl));
			bo.update(book);
			ArrayList<com.solleto.read.Chapter> list=resultlist.chapters;
			if(list!=null){
				bo.update(book);
				ArrayList<Chapter> addChapterlist=Book.updateChapterList(context.getApplicationContext(), book, list);		
				setChapters(addChapterlist);
				setDownloadedSize(0);
				setTotalSize(addChapterlist.size());
			}else{
				setDownloadedSize(0);
				setTotalSize(0);
			}
		}catch(Exception e){
			e.printStackTrace();
			setDownloadedSize(0);
			setTotalSize(0);
		}
	}
	
}
