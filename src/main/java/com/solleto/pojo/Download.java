/*
 * Downloads the chapters of one book to local storage and tracks progress through the inherited
 * downloaded and total sizes. init fetches the next chapter list page, stores the book and the new
 * chapters through the operation classes, and raises the total to the chapter count. startDownload
 * then queues each chapter from the downloaded count onward on a thread pool. Each task loads the
 * chapter, writes it under the book directory with the static save helpers, saves its state and
 * reports through downloadFinish, which counts it and notifies listeners. createDownload and
 * createDownloadList build the two download kinds.
 */
package com.solleto.pojo;

import android.content.Context;

import com.solleto.config.SystemConfig;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.parse.ParseFlow;
import com.solleto.parse.ParseFlowClient;
import com.solleto.parse.ParseRule;
import com.solleto.read.FormatChapter;
import com.solleto.read.RemoteChapter;
import com.solleto.util.FileUtil;
import com.solleto.util.HttpUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Download extends com.solleto.download.Download {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Save id, set to 0 by both factories; it is separate from the book id that getDownloadId
	 * returns.
	 */
	private int id;
	private Book book;
	private ArrayList<Chapter> chapters;
	/**
	 * List page that init reads next; null or empty makes init do nothing.
	 */
	private String nextListUrl;

    /**
     * Total starts at 1, so a new object does not pass the done check in startDownload (0 == 1
     * fails) until real sizes are set.
     */
    public Download(){
    	this.setDownloadedSize(0);
    	this.setTotalSize(1);
    }
    
    public void setNextListUrl(String url){
    	nextListUrl  = url;
    }
    
    public String getNextListUrl(){
    	return nextListUrl;
    }
	
	public void setSaveId(int id){
		this.id = id;
	}
	
	public int getSaveId(){
		return this.id;
	}
	
	public Book getBook() {
		return book;
	}
	
	
	public void setBook(Book book) {
		this.book = book;
	}
	
	public ArrayList<Chapter> getChapters() {
		return chapters;
	}

	public void setChapters(ArrayList<Chapter> chapters) {
		this.chapters = chapters;
	}
	
	@Override
	public String getDownloadId() {
		return String.valueOf(this.book.getId());
	}

	@Override
	public String getType() {
		return "book";
	}

	@Override
	public void startDownload() {
		// Already complete: status 0 is reported without touching chapters.
		if(getTotalSize()==getDownloadedSize()){
			notifyStatus(0,null);
		}else{
			// The counters only index into chapters when the list holds exactly totalSize entries;
			// otherwise both reset to 0 and status 0 is reported. Example: createDownload with an
			// empty list leaves total at 1, so this branch sets 0/0.
			if(chapters.size()==0||chapters.size()!=getTotalSize()){
				setTotalSize(0);
				setDownloadedSize(0);
				notifyStatus(0,null);
			}else{
		BlockingQueue<Runnable> downLoadQueue = new LinkedBlockingQueue<Runnable>();  
		// With an unbounded queue the executor does not grow past its 10 core threads, so at most
		// ten chapters load at once; idle threads end after 60 seconds.
		ThreadPoolExecutor downLoadThreadPool = new ThreadPoolExecutor(10, 20,60, TimeUnit.SECONDS, downLoadQueue);  
		// Resumes from the downloaded count: with total 5 and downloaded 2, chapters 2, 3 and 4
		// are queued. Tasks may finish in any order.
		for(int i=getDownloadedSize();i<getTotalSize();i++){
			  final Chapter c = chapters.get(i);
			  downLoadThreadPool.execute(new Runnable() {
		            public void run() {
		                try {	                
		                	// A null entry is skipped without calling downloadFinish, so it adds
		                	// nothing to the downloaded count.
		                	if(c!=null){
		                		com.solleto.read.Chapter rc;
		                		// type 1 is a remote book, anything else a formatted one
		                		if(book.getType()==Book.TYPE_UNFORMAT){
		                			rc = transformRemoteChapter(c);
		                		}else{
		                			rc = transformFormatChapter(c);
		                		}
		                		rc.setCache(false);
		                		rc.load();
		                		String path;
		                		
		                		if(book.getType()==Book.TYPE_UNFORMAT){
		                			// A text chapter becomes one file, and a null body is written
		                			// as an empty file. Other types copy their image files and
		                			// store the comma-joined paths.
		                			if(rc.getType()==Chapter.TYPE_TEXT){
			                			if(rc.getText()!=null)
			                				path = saveText(book.getId(),c.getChapterId(),new String(rc.getText()));
			                			else
			                				path = saveText(book.getId(),c.getChapterId(),"");
			                		}
			                		else{
		                				path = Download.saveImages(book.getId(),c.getChapterId(),rc.getImages());
			                		}
			                		// The chapter keeps whatever type load left on the loaded
			                		// chapter.
			                		c.setType(rc.getType());
			                					                		
		                		}else{
		                			// Formatted chapters write the raw bytes and are always marked
		                			// as text.
		                			path = Download.saveBytes(book.getId(),c.getChapterId(),rc.getText());
		                			c.setType(Chapter.TYPE_TEXT);
		                		}
		                		
		                		// Path and flag are set and saved before downloadFinish, so
		                		// listeners see the chapter already marked downloaded.
		                		c.setPath(path);
		                		c.setDownloaded(true);
		                		c.saveXml();
		                		rc.release();
		                		
		                		// Listeners get the chapter id and these four values as strings;
		                		// for example, chapter_downloaded is "true".
		                		Map<String,String> map = new HashMap<String,String>();
		                		map.put("chapter_path", c.getPath());
		                		map.put("chapter_ckey", String.valueOf(c.getCKey()));
		                		map.put("chapter_type", String.valueOf(c.getType()));
		                		map.put("chapter_downloaded", String.valueOf(c.getDownloaded()));
		                		downloadFinish(c.getChapterId(),map);
		                	}
		                } catch (Exception e) {  
		                    e.printStackTrace();  
		                    // The chapter stays not downloaded but still counts, so the download
		                    // ends; status 0 names no chapter.
		                    downloadFinish(0,null);
		                }  
		            }  
		        });  
		       }
			 // shutdown returns at once: queued tasks still run, new ones are refused, and threads
			 // end when the queue drains. startDownload therefore does not wait for the chapters.
			 downLoadThreadPool.shutdown();
			}
		 }
	}
	
	/**
	 * Called from pool threads. synchronized keeps the read-add-write of the downloaded count from
	 * losing increments and serializes notifyStatus calls on this object.
	 */
	private synchronized void downloadFinish(int chapterid,Map<String,String> map){
		setDownloadedSize(getDownloadedSize()+1);
		notifyStatus(chapterid,map);
	}

	@Override
	public void release() {

	}
	
	/**
	 * Copies the fields needed to fetch the chapter, including the book url; the path and
	 * downloaded flag are not carried over.
	 */
	private RemoteChapter transformRemoteChapter(Chapter c){
		RemoteChapter rc = new RemoteChapter();
		rc.setChapterName(c.getChapterName());
		rc.setCKey(c.getCKey());
		rc.setIsVip(c.getIsVip());
		rc.setOrder(c.getOrder());
		rc.setType(c.getType());
		rc.setUrl(c.getUrl());
		rc.setBookUrl(c.getBookUrl());
		return rc;
	}
	
	/**
	 * Same copy as transformRemoteChapter, without the book url.
	 */
	private FormatChapter transformFormatChapter(Chapter c){
		FormatChapter fc = new FormatChapter();
		fc.setChapterName(c.getChapterName());
		fc.setCKey(c.getCKey());
		fc.setIsVip(c.getIsVip());
		fc.setOrder(c.getOrder());
		fc.setType(c.getType());
		fc.setUrl(c.getUrl());
		return fc;
	}
	
	/**
	 * With an empty list the sizes stay at 0 and 1 from the constructor; otherwise total is the
	 * chapter count and downloaded starts at 0.
	 */
	public static Download createDownload(Context context,Book b,ArrayList<Chapter>chapters){
		Download d = new Download();
		d.setBook(b);
		d.setChapters(chapters);
        if(chapters.size()>0){
        	d.setDownloadedSize(0);
        	d.setTotalSize(chapters.size());
        }
        d.setSaveId(0);
		return d;
	}
	
	/**
	 * Returns a DownloadList typed as Download. setBook reaches the DownloadList override, and no
	 * chapter list is set.
	 */
	public static Download createDownloadList(Context context,Book b){
		Download d = new DownloadList();
		d.setBook(b);
        d.setSaveId(0);
		return d;
	}
	
	/**
	 * Writes to bookDir/book_id/chapter_id in the platform default charset, replacing earlier
	 * content. mkdir creates one level only. A failed write throws, so the chapter is not marked
	 * downloaded.
	 */
	public static String saveText(int book_id,int chapter_id,String data){
		String path ;
		
		File f = new File(SystemConfig.getBookDir()+File.separator+book_id+File.separator);
		
		if(!f.exists())
			f.mkdir();
		
		path = SystemConfig.getBookDir()+File.separator+book_id+File.separator+chapter_id;
	
		File file = new File(path);
		
		// If creation fails the error is only printed, and opening the stream below decides
		// whether the write goes ahead.
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			out.write(data);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			try {
				if(out!=null)
					out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		return path;
	}
	
	/**
	 * Copies each existing source file to bookDir/book_id/chapter_id_i and returns the copies'
	 * paths joined by commas. i counts only successful copies, so names have no gaps: sources a,
	 * missing, b for chapter 7 give 7_0 and 7_1. A null input, or no copies, gives an empty
	 * string.
	 */
	public static String saveImages(int book_id,int chapter_id,String[] paths){
		String rst="";

		if(paths == null)
			return "";
		
		File f = new File(SystemConfig.getBookDir()+book_id+File.separator);
		if(!f.exists())
			f.mkdir();
		
		int i=0; 
		for(String temp_path : paths){
			
			File file = new File(temp_path);
			
			if(file.exists()){
				
				String copyPath = SystemConfig.getBookDir()+File.separator+book_id+File.separator+chapter_id+"_"+i;
				
				File copy = new File(copyPath);
				
				if(FileUtil.copyFile(file, copy)){
					rst+=copyPath+",";
					i++;
				}
			}
		}
		
		// Drops the trailing comma left by the loop.
		if(rst.length()>0)
			rst = rst.substring(0,rst.length()-1);
		
		return rst;
	}
	
	/**
	 * Uses the same layout as saveText, but writes the bytes as given with no charset step;
	 * FileOutputStream truncates an existing file. Errors are rethrown unchecked, so in a download
	 * task the chapter is not marked downloaded.
	 */
	public static String saveBytes(int book_id,int chapter_id,byte[] data){
		String path ;
		
		File f = new File(SystemConfig.getBookDir()+File.separator+book_id+File.separator);
		
		if(!f.exists())
			f.mkdir();
		
		path = SystemConfig.getBookDir()+File.separator+book_id+File.separator+chapter_id;
	
		File file = new File(path);
		
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			try {
				if(out!=null)
					out.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		
		return path;
	}
	
	/**
	 * Runs the ListPage flow of the parse rule that matches url and gathers chapters from each
	 * page-end callback into one result. The result is returned once work returns and holds what
	 * the callbacks added by then.
	 */
	protected LoadListResult loadUnFormatChapterList(String url){
		ParseRule pr = ParseRule.getParseRule(url);
		final ParseFlow ppf = pr.getFlow("ListPage");
		final LoadListResult rst = new LoadListResult();
		ppf.setParseFlowClient(new ParseFlowClient(){
			@Override
			public void onFlowStart(String rule_name, String flow_name) {
			
			}
			
			@Override
			public void onFlowPageEnd(String url,String flow_name,
					HashMap<String, String> result,
					HashMap<String, String[]> arr_result) {
				// Each page overwrites updateUrl, so the last page reached is kept.
				rst.updateUrl = url;
				try{
					Iterator<String> iterator = arr_result.keySet()
							.iterator();
					while (iterator.hasNext()) {
						String title = iterator.next();
						// ChapterName and ChapterUrl are parallel arrays: index i of each
						// describes one chapter.
						if (title.equals("ChapterName")) {
							String temp_name[] = arr_result.get("ChapterName");
							String temp_url[] = arr_result
									.get("ChapterUrl");
							
							ArrayList<com.solleto.read.Chapter> cs = rst.chapters;
							int order = 0;
							if(cs==null){
								cs = new ArrayList<com.solleto.read.Chapter>();
							}else{
								// Order continues across pages: if the first page added 20
								// chapters, the next page starts at 20.
								order = cs.size();
							}
					
							for (int i = 0; i < temp_name.length; i++) {
								RemoteChapter c = new RemoteChapter();
								c.setOrder(order++);
								c.setChapterName(temp_name[i].trim()
										.replace("\r\n", ""));
								// relative chapter links are resolved against the list page
								if(!temp_url[i].startsWith("http://")) {
									c.setUrl((new URL(new URL(url),temp_url[i])).toString());
								}else
									c.setUrl(temp_url[i]);
								cs.add(c);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onFlowEnd(String url,String flow_name) {
			
			}		
		});
		ppf.work(url, "ListPage",true);
		return rst;
	}
	
	/**
	 * Lets a read Book load its own chapter list, then reports the list url and its length from
	 * HttpUtil as the update point.
	 */
	protected LoadListResult loadFormatChapterList(String url){
		com.solleto.read.Book book = new com.solleto.read.Book();
		book.setListUrl(url);
		book.setType(Book.TYPE_FORMAT);
		book.loadChapters(context);
		LoadListResult llr = new LoadListResult();
		llr.updateUrl = book.getListUrl();
		llr.updateSize = HttpUtil.getLength(book.getListUrl());
		llr.chapters = book.getChapters();
		return llr;
	}
	
	/**
	 * The defaults give an empty result an empty url, size 0 and an empty, non-null list.
	 */
	protected class LoadListResult{
		public String updateUrl="";
		public int updateSize=0;
		public ArrayList<com.solleto.read.Chapter> chapters= new ArrayList<com.solleto.read.Chapter>();
	}

	/**
	 * Fetches url and writes it to the book's cover file. Any failure is printed and returns an
	 * empty string instead of a path.
	 */
	public static String saveCover(int book_id,String url){
		String path ;
		
		File f = new File(SystemConfig.getBookDir()+book_id+File.separator);
		if(!f.exists())
			f.mkdir();
		
		path = SystemConfig.getBookDir()+File.separator+book_id+File.separator+"cover";
	
		File file = new File(path);
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return "";
			}
		}
		
		OutputStream out = null;
		try{
			out = new FileOutputStream(file);
			byte[] bytes = HttpUtil.getData(url);
			out.write(bytes, 0, bytes.length);
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return "";
		}catch(IOException e){
			e.printStackTrace();
			return "";
		}catch(Exception e){
			e.printStackTrace();
			return "";
		}finally{
			try {
				if(out!=null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return path;
	}

	/**
	 * Loads the next list page and persists the book's update point and the new chapters. It then
	 * appends the chapters and sets total to chapters.size(), the match startDownload checks
	 * before queueing.
	 */
	@Override
	public void init(Context context) {
		String url = this.nextListUrl;
		if(url!=null&&url.length()>0){
			LoadListResult result;
			if(book.getType()==Book.TYPE_FORMAT){
				result = loadFormatChapterList(url);
			}
			else{	
				// Parsed orders start at 0, so they are shifted by the chapters already held: with
				// 30 held, new orders 0 to 9 become 30 to 39. The formatted branch applies no
				// shift.
				int order =  chapters.size();			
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
			chapters.addAll(cs);
			setTotalSize(chapters.size());
		}
	}
	
	/**
	 * Each index is the column's position in CREATE_TABLE; for example, book_id is fifth, so its
	 * index is 4. The sizes are stored as TEXT.
	 */
	public interface DownloadDataBase{
		int index_id = 0;
		int index_create_time = 1;
		int index_download_size = 2;
		int index_total_size = 3;
		int index_book_id = 4;
		int index_chapters = 5;
		
		
		String KEY_ID = "_id";
		String KEY_CREATE_TIME = "create_time";
		String KEY_DOWNLOAD_SIZE = "download_size";
		String KEY_TOTAL_SIZE = "total_size";
		String KEY_BOOK_ID = "book_id";
		String KEY_CHAPTERS = "chapters";
		
		String TABLE_NAME = "download";
		
		String CREATE_TABLE = "CREATE TABLE "+TABLE_NAME+" ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+ KEY_CREATE_TIME + " TEXT,"
			+ KEY_DOWNLOAD_SIZE + " TEXT," + KEY_TOTAL_SIZE + " TEXT,"
			+ KEY_BOOK_ID + " INTEGER," + KEY_CHAPTERS + " TEXT)";
	}
	
	/**
	 * Returns true for "on", "1" or "true" in any case. The cases fall through, but each test
	 * needs the exact string, so "no" drops to default and gives false.
	 */
	private static Boolean parseBoolean(String boolStr) {
		switch (boolStr.length()) {
		case 2: {
			if("on".equals(boolStr))
				return true;
		}
		case 4: {
			if("true".equalsIgnoreCase(boolStr))
				return true;
		}
		case 1: {
			if("1".equals(boolStr))
				return true;
		}
		default:
			return false;
		}
	}
}
