/*
 * Holds a book's metadata and its in-memory chapter list, and reads or writes its bookmarks
 * through BookMarkOperation keyed by the book URL, where type 0 is the last-read position and type
 * 1 a user bookmark. loadChapters fills the list only while it is empty: unformatted books copy
 * from a com.solleto.resource.book.Book built on the list URL, and formatted books parse an XML
 * list fetched from it. setChapters renumbers orders to list positions, and the bookmark methods'
 * chapterOrder indexes into that list.
 */
package com.solleto.read;

import android.content.Context;

import com.solleto.operaction.BookMarkOperation;
import com.solleto.pojo.BookMark;
import com.solleto.util.HttpUtil;
import com.solleto.util.KXMLparser;
import com.solleto.util.XML;

import java.io.Serializable;
import java.util.ArrayList;

public class Book implements Serializable{
	public static final int TYPE_FORMAT=0;
	public static final int TYPE_UNFORMAT=1;
	
	private static final long serialVersionUID = 1L;
	private String url="";
	private String bookUrl="";
	private String listurl="";
	private String nextListUrl="";
	private int updateSize=0;
	private String updateUrl="";
	/**
	 * -1 matches neither type constant, so loadChapters treats an unset type as formatted.
	 */
	private int type=-1;
	private String name="";
	private String author="";
	private String image="";
	private boolean isVip=false;
	private String sum="";
	private String from="";
	private String fromId="";
	
	private ArrayList<Chapter> chapters=new ArrayList<Chapter>();
	public void setUrl(String url){
		this.url=url;
	}
	public String getUrl(){
		return this.url;
	}
	public void setBookUrl(String url){
		this.bookUrl=url;
	}
	public String getBookUrl(){
		return this.bookUrl;
	}
	public void setListUrl(String listurl){
		this.listurl=listurl;
	}
	public String getListUrl(){
		return this.listurl;
	}
	public void setNextListUrl(String nextlisturl) {
		this.nextListUrl=nextlisturl;
	}
	public String getNextListUrl(){
		return this.nextListUrl;
	}
	public void setUpdateSize(int size){
		this.updateSize=size;
	}
	public int getUpdateSize(){
		return this.updateSize;
	}
	public void setUpdateUrl(String url){
		this.updateUrl=url;
	}
	public String getUpdateUrl(){
		return this.updateUrl;
	}
	public void setType(int type){
		this.type=type;
	}
	public int getType(){
		return type;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public boolean getIsVip() {
		return isVip;
	}
	public void setIsVip(boolean isvip) {
		this.isVip = isvip;
	}
	public String getSum() {
		return sum;
	}
	public void setSum(String sum) {
		this.sum = sum;
	}
	public void setFrom(String from) {
		this.from=from;
	}
	public String getFrom(){
		return this.from;
	}
	public void setFromId(String fromid){
		this.fromId=fromid;
	}
	public String getFromId(){
		return this.fromId;
	}
	public ArrayList<Chapter> getChapters() {
		return chapters;
	}
	/**
	 * Overwrites each chapter's order with its index, so the third chapter gets 2; the passed list
	 * itself is kept as the field.
	 */
	public void setChapters(ArrayList<Chapter> chapters) {
		for(int i=0;i<chapters.size();i++){
			chapters.get(i).setOrder(i);
		}
		this.chapters = chapters;
	}
	/**
	 * Collects VIP chapters still holding the default key 0, which setChapterCkey fills in by
	 * order.
	 */
	public ArrayList<Chapter> getWaitVerifyChapters(){
		ArrayList<Chapter> rst=new ArrayList<Chapter>();
		for(Chapter c:chapters){
			if(c.getIsVip()&&c.getCKey()==0){
				rst.add(c);
			}
		}
		return rst;
	}
	/**
	 * Orders at or past the list size are ignored; key is parsed as a decimal int, so a
	 * non-numeric key throws NumberFormatException.
	 */
	public void setChapterCkey(int order,String key,Context context){
		if(order<chapters.size()){
			chapters.get(order).setCKey(Integer.parseInt(key));
		}
	}
	public ArrayList<BookMark> getBookMarks(Context context){
		BookMarkOperation bookMarkOpr=new BookMarkOperation(context);
		ArrayList<BookMark> list=bookMarkOpr.queryByUrlAndType(getUrl(), 1);
		return list;
	}
	public BookMark getLastRead(Context context){
		BookMarkOperation bookMarkOpr=new BookMarkOperation(context);
		// Only the first type 0 match is used; null means no last-read mark is stored yet.
		ArrayList<BookMark> list=bookMarkOpr.queryByUrlAndType(getUrl(), 0);
		if(list!=null&&list.size()>0){
			return list.get(0);
		}else{
			return null;
		}
	}
	/**
	 * Updates the existing last-read mark in place or inserts a new one; either way nothing is
	 * saved when chapterOrder is not below the chapter count, e.g. order 10 in a 10-chapter book.
	 */
	public void setLastRead(Context context,int fontSize,int chapterOrder,int page){
		BookMarkOperation bookMarkOpr=new BookMarkOperation(context);		
		BookMark bm=getLastRead(context);
		if(bm!=null){
			if(chapterOrder<getChapters().size()){
				bm.setFontSize(fontSize);
				bm.setChapterOrder(chapterOrder);
				bm.setChapterName(getChapters().get(chapterOrder).getChapterName());
				bm.setChapterUrl(getChapters().get(chapterOrder).getUrl());
				bm.setPage(page);
				bm.setUpdateTime(System.currentTimeMillis());
				bookMarkOpr.update(bm);
			}
		}else{
			if(chapterOrder<getChapters().size()){
				bm=new BookMark();
				bm.setBookUrl(getUrl());
				bm.setBookName(getName());
				bm.setBookType(getType());
				bm.setFontSize(fontSize);
				bm.setChapterOrder(chapterOrder);
				bm.setChapterName(getChapters().get(chapterOrder).getChapterName());
				bm.setChapterUrl(getChapters().get(chapterOrder).getUrl());
				bm.setPage(page);
				bm.setBookMarkType(0);
				bm.setUpdateTime(System.currentTimeMillis());
				bookMarkOpr.insert(bm);
			}
		}
	}
	/**
	 * Inserts a new type 1 bookmark and returns 0; unlike setLastRead it stores no chapter name or
	 * URL and does not check chapterOrder.
	 */
	public int addBookMark(Context context,int fontSize,int chapterOrder,int page,String summary){
		BookMarkOperation bookMarkOpr=new BookMarkOperation(context);
		BookMark bm=new BookMark();
		bm.setBookUrl(getUrl());
		bm.setFontSize(fontSize);
		bm.setChapterOrder(chapterOrder);
		bm.setPage(page);
		bm.setSummary(summary);
		bm.setBookMarkType(1);
		bm.setUpdateTime(System.currentTimeMillis());
		bookMarkOpr.insert(bm);
		return 0;
	}
	public void setReadTime(Context context,long readTime){
	}
	public void loadChapters(Context context){
		// A non-empty list counts as already loaded, so repeat calls fetch nothing.
		if(chapters.size()<=0){
			if(type==TYPE_UNFORMAT){
				com.solleto.resource.book.Book b=new com.solleto.resource.book.Book(listurl);
				b.load();
				Book book=b.getBook();
				// With no book returned the list stays empty, so a later call tries again.
				if(book!=null){
					this.setBookUrl(book.getBookUrl());
					this.setName(book.getName());
					this.setNextListUrl(book.getNextListUrl());
					this.setChapters(book.getChapters());
				}
			}else{
				//format type
				try {
					String s=HttpUtil.getString(this.listurl);
					// The list URL doubles as the update URL, and its length becomes the update
					// size.
					this.setUpdateUrl(this.listurl);
					this.setUpdateSize(HttpUtil.getLength(this.listurl));
					XML xml=KXMLparser.parser(s.getBytes());
					if(xml!=null){
						ArrayList<Chapter> chapters=new ArrayList<Chapter>();
						// Each child element is one chapter, numbered by position; setChapters
						// later assigns the same orders.
						for(int j=0;j<xml.getChildrenLength();j++){
							XML xmlchapter=xml.getChild(j);						
							FormatChapter chapter=new FormatChapter();
							chapter.setOrder(j);
							chapter.setType(Chapter.TYPE_TEXT);
							// Children named name, id, vip and url fill the chapter, compared
							// after trimming; other names are ignored and missing ones keep
							// Chapter's defaults.
							for(int k=0;k<xmlchapter.getChildrenLength();k++){
								XML attr=xmlchapter.getChild(k);
								if(attr.getName().trim().equals("name")){
									String chapterName=attr.getText();
									chapter.setChapterName(chapterName);
								}else if(attr.getName().trim().equals("id")){
									String fromId=attr.getText();
									chapter.setFromId(fromId);
								}else if(attr.getName().trim().equals("vip")){
									boolean isVip=parseBoolean(attr.getText());
									chapter.setIsVip(isVip);
								}else if(attr.getName().trim().equals("url")){
									String url=attr.getText();
									chapter.setUrl(url);
								}
							}
							chapters.add(chapter);
						}
						this.setChapters(chapters);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Only "1", "on" and "true" give true, and only "true" ignores case; the length switch picks
	 * the one candidate each length can match, so "yes" or "ON" gives false.
	 */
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
