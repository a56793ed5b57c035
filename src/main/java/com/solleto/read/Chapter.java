/*
 * Base of chapters whose content is fetched on demand: load runs the subclass's onLoad to fill
 * text or images, and release drops them so the next load fetches again. loadStatus is 0 when not
 * loaded, 1 while loading and 2 once loaded.
 */
package com.solleto.read;

import java.io.Serializable;

public abstract class Chapter implements Serializable{
	public static final int TYPE_TEXT=0;
	public static final int TYPE_IMAGE=1;
	
	private static final long serialVersionUID = 1L;
	/**
	 * Filled by onLoad; null before loading and after release.
	 */
	protected byte[] text;
	protected String[] images;
	/**
	 * Handed by subclasses to their HttpUtil fetches; defaults to true.
	 */
	private boolean cache=true;
	/**
	 * 0 means no key yet; Book.getWaitVerifyChapters picks VIP chapters still at 0.
	 */
	private int ckey=0;
	private int loadStatus=0;
	private String chapterName="";
	private int type=TYPE_TEXT;
	private int order=0;
	private boolean isvip=false;
	private String url="";
	private String fromId="";
	private String bookUrl="";
	
	public Chapter(){}	
	public String getChapterName() {
		return chapterName;
	}
	public void setChapterName(String chaptername) {
		this.chapterName = chaptername;
	}
	public void setCache(boolean cache){
		this.cache=cache;
	}
	public boolean getCache(){
		return this.cache;
	}
	/**
	 * TYPE_TEXT or TYPE_IMAGE; RemoteChapter switches it by what its page yields.
	 */
	public int getType(){
		return this.type;
	}
	public void setType(int type){
		this.type=type;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public boolean getIsVip() {
		return isvip;
	}
	public void setIsVip(boolean isvip) {
		this.isvip = isvip;
	}
	public int getCKey(){
		return this.ckey;
	}
	public void setCKey(int ckey){
		this.ckey=ckey;
	}
	public void setUrl(String url){
		this.url=url;
	}
	public String getUrl(){
		return this.url;
	}
	public void setFromId(String fromid){
		this.fromId=fromid;
	}
	public String getFromId(){
		return this.fromId;
	}
	public void setBookUrl(String bookUrl){
		this.bookUrl=bookUrl;
	}
	public String getBookUrl(){
		return this.bookUrl;
	}
	/**
	 * Loads at most once until release. A second caller waits for the first to finish, as the
	 * method is synchronized. onLoad failures are not seen here, so a failed load still counts as
	 * loaded.
	 */
	public synchronized void load(){
		if(loadStatus==2) return;
		while(loadStatus==1){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		loadStatus=1;
		onLoad();
		loadStatus=2;
	}
	public abstract void onLoad();
	public byte[] getText(){
		return this.text;
	}
	public String[] getImages(){
		return this.images;
	}
	public void release(){
		text=null;
		images=null;
		loadStatus=0;
	}
}
