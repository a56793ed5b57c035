/*
 * Opens the app's SQLite file through two lazily built singletons, one from getReadInstance and
 * one from getWriteInstance, both over the same file. getDatabase opens each helper's connection
 * once and switches its journal to WAL, and close drops it. onCreate or onUpgrade lay out the
 * book, chapter, bookmark, history and saved-site tables and seed default site rows.
 */
package com.solleto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReaderDBHelper extends SQLiteOpenHelper {
    
    /**
     * Static, so getDatabase on the read helper and on the write helper takes the same lock, and
     * their first opens never run at once.
     */
    public static final Object LOCKER = new Object();
	
	/**
	 * Raising this makes the platform call onUpgrade with the version stored in the file.
	 */
	private static final int VERSION = 3;
	
	private static final String DATABASE_NAME = "reader.db";
	
    /**
     * Per-helper connection, built on the first getDatabase call and cleared by close.
     */
    private SQLiteDatabase db;
    
    private static ReaderDBHelper readerDBHelper;
    
    private static ReaderDBHelper writerDBHelper;
    
    /**
     * The class lock keeps two threads from each building a helper. The read and write helpers are
     * separate objects, so each keeps its own connection to the file.
     */
    public static ReaderDBHelper getReadInstance(Context context) {
    	synchronized (ReaderDBHelper.class) {
			if(null == readerDBHelper){
				readerDBHelper = new ReaderDBHelper(context);
	    	}
			return readerDBHelper;
		}
    }
    
    public static ReaderDBHelper getWriteInstance(Context context) {
    	synchronized (ReaderDBHelper.class) {
			if(null == writerDBHelper){
				writerDBHelper = new ReaderDBHelper(context);
	    	}
			return writerDBHelper;
		}
    }
    
    private ReaderDBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}
    
    /**
     * 获取数据库，首次打开时启用WAL模式
     * 
     * @return
     */
    public SQLiteDatabase getDatabase() {
    	synchronized (LOCKER) {
    		if(null == db){
    			// getReadableDatabase returns the writable database unless opening for write
    			// fails, so this one connection also serves writes.
    			db = getReadableDatabase();
    			try{
    				Cursor c = db.rawQuery("PRAGMA journal_mode=WAL;", null);
        			c.moveToNext();
        			c.close();
    			}catch (Exception e) {
					e.printStackTrace();
				} 
    			
    		}
    		return db;
		}
    }
    
    /**
     * 关闭链接
     */
    public void close() {
    	// Only this helper's static reference is dropped, so the next get call builds a fresh one;
    	// the other helper keeps its open db, which it goes on serving.
    	if (null != db) {
    		db.close();
    		db = null;
    	}
    	if (readerDBHelper == this)
    		readerDBHelper = null;
    	if (writerDBHelper == this)
    		writerDBHelper = null;
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    }

    
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Any failure is swallowed, so tables created before the failing statement stay and later
		// ones are missing. [from], [order] and [type] are bracketed because they are SQL
		// keywords.
		try {
			//ID,小说名,创建时间,小说封面路径,小说类型,小说地址,作者,出处,是否vip，书籍状态，书籍简介，来源网页，来源id，是否有更新章节, 下载章节列表的地址
			db.execSQL("CREATE TABLE book (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT," 
						+"create_time TEXT,skin_path TEXT"
						+", book_type TEXT, book_url TEXT, book_author TEXT, book_publisher TEXT, vip TEXT, book_state TEXT"
						+ ", book_info TEXT, [from] TEXT, fromid TEXT, hasupdate TEXT, list_url TEXT, update_size INTEGER, update_url TEXT"
						+" )");
			//章节id,章节名称,小说ID,路径,顺序,类型,是否vip,ckey,是否已经下载,地址,来源id,小说地址
			db.execSQL("CREATE TABLE chapter ( _id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, bid INTEGER, path TEXT, [order] INTEGER,"
					+ " [type] INTEGER, is_vip TEXT, ckey INTEGER , downloaded TEXT,url TEXT,fromid TEXT,bookurl TEXT)");
			// 书签: 书签id,书URL,章节顺序,页码,字体大小,更新时间,内容摘要,书签类型,同步时间,书名,章节名称,章节地址,书籍类型
			db.execSQL("CREATE TABLE book_mark (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "book_url TEXT, chapter_order INTEGER, page INTEGER, font_size INTEGER,"
					+ " update_time TEXT, summary TEXT, mark_type INTEGER, sync_time TEXT"
					+ " , book_name TEXT , chapter_name TEXT , chapter_url TEXT, book_type INTEGER "
					+")");
			//历史ID，历史名，地址，创建时间
			db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT, url TEXT, createtime TEXT )");

			
			// 收藏网址: 网址id,网址名称,创建时间,网址地址,网址类型
			db.execSQL("CREATE TABLE urlfavorite (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,create_time TEXT,skin_path TEXT"
					+", book_type TEXT )");
			

			//加入默认书源
			ContentValues values = new ContentValues();
			// Two default site rows are seeded, with book_type stored as an empty string rather
			// than null.
			values.put("name", "书海阁");
			values.put("skin_path", "http://i.bookportal.example");
			values.put("book_type", "");
			db.insert("urlfavorite", null, values);
			
			
			values = new ContentValues();
			values.put("name", "搜搜小说");
			values.put("skin_path", "http://novel.wap.soso.com/?g_ut=2");
			values.put("book_type", "");
			db.insert("urlfavorite", null, values);

			
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 file lacks the four book_mark columns that onCreate now makes; errors
		// from these ALTERs are ignored.
		if(oldVersion == 1){//增加书签字段
			try{
				String sql0 = "alter table book_mark add book_name text";
				String sql1 = "alter table book_mark add chapter_name text";
				String sql2 = "alter table book_mark add chapter_url text";
				String sql3 = "alter table book_mark add book_type integer";
				db.execSQL(sql0);
				db.execSQL(sql1);
				db.execSQL(sql2);
				db.execSQL(sql3);
			}catch (Exception e) {}
		}
		
		// 收藏网址: 网址id,网址名称,创建时间,网址地址,网址类型
		db.execSQL("CREATE TABLE urlfavorite (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT,create_time TEXT,skin_path TEXT"
					+ ", book_type TEXT )");
		
		//加入默认书源
		ContentValues values = new ContentValues();
		// For any old version, urlfavorite is then created and seeded with two site rows, one of
		// them different from onCreate's pair.
		values.put("name", "搜搜小说");
		values.put("skin_path", "http://novel.wap.soso.com/?g_ut=2");
		values.put("book_type", "");
		db.insert("urlfavorite", null, values);
		
		//加入默认书源
		values = new ContentValues();
		values.put("name", "快眼看书");
		values.put("skin_path", "http://www.booksky.org");
		values.put("book_type", "");
		db.insert("urlfavorite", null, values);
	}
}
