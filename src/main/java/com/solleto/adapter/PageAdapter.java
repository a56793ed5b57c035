/*
 * Tracks a reading position, as a chapter index and a page index, through a book, turning pages
 * through a ChapterAdapter for the current chapter and saving each position as the last-read
 * bookmark. Constructors resume the saved bookmark, open a given bookmark, or open one chapter
 * whose place in the chapter list is not yet known. loadList fetches remote chapter-list pages by
 * following next-list URLs, slotting the opened chapter into its right order and notifying a
 * handler after each page. next and back wait in checkCurrentInList until that place is known, and
 * a background thread loads chapters queued in preloadList.
 */
package com.solleto.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.solleto.config.SystemPrefrence;
import com.solleto.parse.ParseRule;
import com.solleto.parse.Parser;
import com.solleto.parse.RemoteParser;
import com.solleto.pojo.BookMark;
import com.solleto.read.Book;
import com.solleto.read.Chapter;
import com.solleto.read.RemoteChapter;
import com.solleto.reader.Pager;
import com.solleto.util.DisplayUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class PageAdapter {
	/**
	 * Set for the whole run of loadList; while it is set, isFirst and isLast both report false.
	 */
	public boolean isLoadingList;
	private Book book;
	private ChapterAdapter current;
	private Context context;
	private int width;
	private int height;
	private int chapterOrder;
	private int pageOrder;
	private int font;
	/**
	 * False when the adapter was opened on a single chapter that may sit at the end of the list
	 * until loadList finds its real place.
	 */
	private boolean isInList = true;
	public PageAdapter(Context context, Book book, int width, int height) {
		this.context = context;
		this.book = book;
		this.width = width;
		this.height = height;
		book.loadChapters(context);
		font = SystemPrefrence.getIntPrefrence(context, SystemPrefrence.FONT_KEY);
		// A stored value of 0 means no font was saved, so 20dp converted to pixels is used.
		if (font == 0) {
			font = DisplayUtil.dip2px(context, 20);
		}
		// The bookmark's font is passed along so its page number can be mapped onto the current
		// font.
		BookMark bm = book.getLastRead(context);
		if(bm != null){
			goChapter(bm.getChapterOrder(),bm.getPage(),bm.getFontSize());
		}else{
			goChapter(0);
		}

	}
	
	public PageAdapter(Context context, Book book,BookMark bm, int width, int height) {
		this.context = context;
		this.book = book;
		this.width = width;
		this.height = height;
		book.loadChapters(context);
		font = SystemPrefrence.getIntPrefrence(context, SystemPrefrence.FONT_KEY);
		if (font == 0) {
			font = DisplayUtil.dip2px(context, 20);
		}
		goChapter(bm.getChapterOrder(),bm.getPage(),bm.getFontSize());
		
	}
	
	public PageAdapter(Context context, Book book,Chapter chapter, int width, int height) {
		this.context = context;
		this.book = book;
		this.width = width;
		this.height = height;
		// Chapters are not loaded here; loadList loads them and places this chapter.
		this.isInList = false;
		font = SystemPrefrence.getIntPrefrence(context, SystemPrefrence.FONT_KEY);
		if (font == 0) {
			font = DisplayUtil.dip2px(context, 20);
		}
		
		current = new ChapterAdapter(context, chapter, width, height, font, 0);
		this.chapterOrder = chapter.getOrder();
		this.pageOrder = 0;
		
	}
	
	public Book getBook() {
		return book;
	}

	public int getFont() {
		return font;
	}

	public void setBook(Book book) {
		this.book = book;
	}

	public void goChapter(int order) {
		goChapter(order, 0);
	}
	
	/**
	 * font is the size the page number was counted at; 0 means it already matches this.font. An
	 * order past the end is clamped to the last chapter, e.g. order 12 with 10 chapters opens
	 * chapter 9, and an empty list leaves everything unchanged.
	 */
	public void goChapter(int order,int page,int font) {
		if (book.getChapters().size() > 0){
			if (book.getChapters().size() > order)
				this.chapterOrder = order;
			else
				this.chapterOrder = book.getChapters().size()-1;
			// The previous chapter adapter is released before it is replaced.
			if (this.current != null)
				this.current.dispose();
			this.current = new ChapterAdapter(context, book.getChapters().get(chapterOrder), this.width, this.height, this.font, page);
			if (font > 0){
				if (font != this.font){
					page = this.current.transform(font, page);
				}
			}
			// A page past the chapter's end is clamped to its last page.
			if (page < this.current.size())
				this.pageOrder = page;
			else
				this.pageOrder = this.current.size()-1;
			// The following chapter is queued only while the preload thread is running.
			if (chapterOrder + 1 < book.getChapters().size() && isPreLoad){
				synchronized (preloadList) {
					preloadList.add(chapterOrder + 1);
				}
			}
			saveLastRead();
		}
	}
	
	public void goChapter(int order,int page) {
		goChapter(order,page,0);
	}

	public Pager.PageResult getCurrent() {
		if (current != null){
			return current.getOrder(this.pageOrder);
		}
		return null;
	}
	
	public Bitmap getPre() {
		// Returns null on a chapter's first page; it does not look into the previous chapter.
		if (current != null && this.pageOrder - 1 >= 0){
			return current.getOrder(this.pageOrder - 1).page;
		}
		return null;
	}

	public Bitmap getNext() {
		if (current != null && this.pageOrder + 1 < this.current.size()){
			return current.getOrder(this.pageOrder + 1).page;
		}
		return null;
	}
	
	public void next(){
		if (this.current != null){
			if (this.pageOrder+1 < this.current.size()){
				this.pageOrder++;
				saveLastRead();
			}else{
				// Blocks until the current chapter has its final order, since the next index
				// depends on it.
				checkCurrentInList();
				// On the last chapter's last page nothing moves, but the position is still saved.
				if (book.getChapters().size() > chapterOrder+1){
					this.pageOrder = 0;
					this.chapterOrder++;
					current.dispose();
					current = new ChapterAdapter(context,book.getChapters().get(chapterOrder),width,height,this.font,0);
				}
				if (chapterOrder + 1 < book.getChapters().size() && isPreLoad){
					synchronized (preloadList) {
						preloadList.add(chapterOrder + 1);
					}
				}
				saveLastRead();
			}
		}
	}
	
	
	
	public void back(){
		if (current != null){
			if (this.pageOrder - 1 >= 0){
				this.pageOrder--;
				saveLastRead();
			}else{
				checkCurrentInList();
				if (chapterOrder - 1 >= 0){
					this.chapterOrder--;
					current.dispose();
					current = new ChapterAdapter(context,book.getChapters().get(chapterOrder),width,height,this.font,-1);
					// Going back across a chapter lands on the previous chapter's last page.
					this.pageOrder = current.size()-1;
				}
				saveLastRead();
			}
		}
	}
	
	public void reload(){
		if (current != null)
			current.reload();
	}
	
	public int getCurrentOrder() {
		return chapterOrder;
	}
	
	public int getCurrentPage() {
		return pageOrder;
	}
	
	public Chapter getCurrentChapter() {
		if (current != null)
			return current.getChapter();
		return null;
	}
	
	public boolean isFirst() {
		return (!isLoadingList && chapterOrder == 0 && pageOrder == 0);
	}
	
	public boolean isLast() {
		return (!isLoadingList && chapterOrder == book.getChapters().size() - 1 && pageOrder == current.size() - 1);
	}
	
	public void saveLastRead() {
		book.setLastRead(this.context, this.font, chapterOrder, pageOrder);
	}
	
	public void setFont(int font){
		this.font = font;
		// The chapter is paginated again and the page index is mapped to the new layout.
		if (current != null)
			pageOrder = current.setFont(font, pageOrder);
	}
	
	public ArrayList<Chapter> getChapters(){
		return book.getChapters();
	}
	
	public void loadList(Handler handler){
		isLoadingList = true;
		// With an empty list, stored chapters are loaded and the opened chapter is matched by
		// case-insensitive URL; if nothing matches it is appended with order equal to the old
		// size.
		if (book.getChapters().size() == 0){
			book.loadChapters(context);
			if (!isInList){
				Chapter c1 = current.getChapter();
				for(Chapter c : book.getChapters()){
					if (c.getUrl().toLowerCase().equals(c1.getUrl().toLowerCase())){
						c1.setOrder(c.getOrder());
						isInList = true;
					}
				}
				if(!isInList){
					c1.setOrder(book.getChapters().size());
					c1.setBookUrl(this.book.getUrl());
					this.book.getChapters().add(c1);
				}
			}
			if (current != null)
				this.chapterOrder = current.getChapter().getOrder();
			handler.sendEmptyMessage(0);
		}
		ArrayList<Chapter> chapters = book.getChapters();
		// The opened chapter, while it sits last until its place is found, is not counted.
		int order = isInList ? chapters.size() : chapters.size() - 1;
		String listUrl = book.getNextListUrl();
		// Each pass fetches one list page; an empty URL ends the loop.
		while(listUrl.length()>0){
			try{
				ParseRule rule = ParseRule.getParseRule(listUrl);
				Parser parser = new RemoteParser();
				HashMap<String,String[]> map= parser.parse(listUrl,"", new String[]{"ChapterName","ChapterUrl","NextListUrl"},false);
				
				String[] names= map.get("ChapterName");
				String[] urls= map.get("ChapterUrl");
				// Names and URLs are paired by index.
				for(int i=0;i<names.length;i++){
					String name = names[i];
					String url = urls[i];
					// Each replace key is compiled as a case-insensitive regex and every match is
					// replaced by the key's value.
					for(String skey:rule.getRule("ChapterName").getReplaces().keySet()){
						Pattern p = Pattern.compile(skey,Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(name);
						name = m.replaceAll(rule.getRule("ChapterName").getReplaces().get(skey)); 
					}
					for(String skey:rule.getRule("ChapterUrl").getReplaces().keySet()){
						Pattern p = Pattern.compile(skey,Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(url);
						url = m.replaceAll(rule.getRule("ChapterUrl").getReplaces().get(skey)); 
					}
					RemoteChapter c = new RemoteChapter();
					c.setBookUrl(book.getUrl());
					// Numbering continues from the current count, e.g. 30 listed chapters give the
					// first new one order 30.
					c.setOrder(order++);
					c.setChapterName(name.trim().replace("\r\n", ""));
					// The raw URL, taken before replacements, decides whether it is resolved
					// against the list page's URL.
					if (!urls[i].startsWith("http://"))
						c.setUrl(new URL(new URL(listUrl),StringEscapeUtils.unescapeHtml(url)).toString());
					else
						c.setUrl(StringEscapeUtils.unescapeHtml(url));
					synchronized (book.getChapters()) {
						// The opened chapter sits last until its place in the list is found
						if(!isInList){
							// On a match the opened chapter takes this order; otherwise c is
							// inserted before it, e.g. [a,b,X] becomes [a,b,c,X] and X gets order
							// 3.
							if(c.getUrl().toLowerCase().equals(chapters.get(chapters.size() - 1).getUrl().toLowerCase())){
								isInList = true;
								chapters.get(chapters.size()-1).setOrder(c.getOrder());
							}else{
								chapters.add(chapters.size()-1, c);
								chapters.get(chapters.size()-1).setOrder(chapters.size()-1);
							}
						}else
							chapters.add(c);
					}
				}
				
				// The next page is followed only when the rule defines a NextListUrl pattern, and
				// only its first match is used.
				if (rule.getRule("NextListUrl").getRule().length()>0){
					String[] lurls= map.get("NextListUrl");
					if(lurls.length>0){
						String nexturl = lurls[0];
						for(String skey:rule.getRule("NextListUrl").getReplaces().keySet()){
							Pattern p = Pattern.compile(skey,Pattern.CASE_INSENSITIVE);
							Matcher m = p.matcher(nexturl);
							nexturl = m.replaceAll(rule.getRule("NextListUrl").getReplaces().get(skey)); 
						}
						if (!nexturl.startsWith("http://"))
							listUrl = new URL(new URL(listUrl),StringEscapeUtils.unescapeHtml(nexturl)).toString();
						else
							listUrl = StringEscapeUtils.unescapeHtml(nexturl);
					}else
						listUrl = "";
				}else
					listUrl = "";
				// The current chapter's order may have changed during placement, so the index is
				// refreshed.
				if (current != null)
					this.chapterOrder = current.getChapter().getOrder();
				handler.sendEmptyMessage(0);
			}catch(Exception e){
				e.printStackTrace();
				listUrl = "";
			}
		}
		// Clearing the next URL stops a later call from fetching again; isInList is forced true so
		// checkCurrentInList stops waiting even if no URL matched.
		this.book.setNextListUrl("");
		isLoadingList = false;
		isInList = true;
	}
	
	private Thread thread;
	
	/**
	 * Queue of chapter indices to load, guarded by its own monitor.
	 */
	private ArrayList<Integer> preloadList = new ArrayList<Integer>();
	
	/**
	 * Read by the preload loop; setting it false ends the loop after its current pass.
	 */
	private boolean isPreLoad = false;
	public void startPreLoad(){
		// On before the thread starts, so that its loop runs and the next chapter is queued.
		isPreLoad = true;
		if (this.chapterOrder + 1 < book.getChapters().size() && isPreLoad){
			synchronized (preloadList) {
				preloadList.add(this.chapterOrder + 1);
			}
		}
		thread = new Thread(){
			@Override
			public void run() {
				// The loop polls the queue every 10 ms and loads at most one chapter per pass.
				while (isPreLoad) {
					int toLoadChapterOrder = -1;
					synchronized (preloadList) {
						if (preloadList.size() > 0){
							toLoadChapterOrder = preloadList.get(0);
							preloadList.remove(0);
						}
					}
					if (toLoadChapterOrder >= 0){
							// Loading happens outside the lock so callers can keep queuing; the
							// chapter is taken under loadList's lock, which may be inserting.
							Chapter toLoad;
							synchronized (PageAdapter.this.book.getChapters()) {
								toLoad = PageAdapter.this.book.getChapters().get(toLoadChapterOrder);
							}
							toLoad.load();
					}
					try{
						sleep(10);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		};
		thread.start();
	}
	
	public void stopPreLoad(){
		// Entries still queued stay in preloadList.
		isPreLoad = false;
	}
	
	public boolean preLoading(){
		return isPreLoad;
	}
	
	// Waits until the current chapter's place in the list is known
	private void checkCurrentInList(){
		while(true){
			synchronized (this.book.getChapters()) {
				// Returns once the chapter is placed, or once its order is below the last index,
				// meaning it is no longer the entry held at the end; otherwise it checks again
				// every 100 ms.
				if (isInList || this.current.getChapter().getOrder() < this.book.getChapters().size() -1 )
					return;
			}
			try{
				Thread.sleep(100);
			}catch(InterruptedException e){
				e.printStackTrace();
			}
		}
	}
}
