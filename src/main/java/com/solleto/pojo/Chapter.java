/*
 * Extends the reader's chapter with a row id, a book id, a storage path and a download flag. It
 * also keeps a small per-chapter xml file under the book directory that holds the chapter's type
 * and path. saveXml writes that file, and onLoad reads it back through loadXml before loading
 * content, so values saved there replace those in memory. A text chapter then reads its whole file
 * into text; any other type splits path into image paths. ChapterDataBase describes the SQL table,
 * and the static helpers convert between the two chapter list types and between a chapter and a
 * string map.
 */
package com.solleto.pojo;

import com.solleto.config.SystemConfig;
import com.solleto.util.KXMLparser;
import com.solleto.util.XML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Chapter extends com.solleto.read.Chapter {

	private static final long serialVersionUID = 1L;

	private int id;
	private int bookId;
	private String path;
	private boolean downloaded;

	/**
	 * Column names, cursor indexes and table SQL for stored chapters; each index_ constant is its
	 * column's position in CREATE_TABLE, from _id at 0 to bookurl at 11, so the two must change
	 * together.
	 */
	public interface ChapterDataBase {
		String KEY_ID = "_id";
		String KEY_NAME = "name";
		String KEY_PATH = "path";
		/**
		 * The brackets quote these names as identifiers, so order is not read as the ORDER
		 * keyword.
		 */
		String KEY_ORDER = "[order]";
		String KEY_TYPE = "[type]";
		String KEY_BOOK_ID = "bid";
		String KEY_ISVIP = "is_vip";
		String KEY_FROMID = "fromid";
		String KEY_CKEY = "ckey";
		String KEY_DOWNLOADED = "downloaded";
		String KEY_URL = "url";
		String KEY_BOOK_URL = "bookurl";

		int index_id = 0;
		int index_name = 1;
		int index_book_id = 2;
		int index_path = 3;
		int index_order = 4;
		int index_type = 5;
		int index_is_vip = 6;
		int index_ckey = 7;
		int index_downloaded = 8;
		int index_url = 9;
		int index_fromid = 10;
		int index_book_url = 11;

		static int VIP = 1;
		static int NOVIP = 0;

		String TABLE_NAME = "chapter";

		String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( " + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ KEY_NAME + " TEXT, " + KEY_BOOK_ID + " INTEGER, " + KEY_PATH + " TEXT, " + KEY_ORDER + " INTEGER, "
				+ KEY_TYPE + " INTEGER, " + KEY_ISVIP + " TEXT, " + KEY_CKEY + " INTEGER , " + KEY_DOWNLOADED
				+ " TEXT," + KEY_URL + " TEXT," + KEY_FROMID + " TEXT," + KEY_BOOK_URL + " TEXT)";
	}

	public Chapter() {
		this.id = -1;
		this.bookId = -1;
		this.path = "";
		this.downloaded = false;
	}

	/**
	 * Copies only the reader chapter's fields; this class's own fields keep Java defaults here, so
	 * id and bookId are 0, path is null and the flag is false.
	 */
	public Chapter(com.solleto.read.Chapter chapter) {
		this.setChapterName(chapter.getChapterName());
		this.setCKey(chapter.getCKey());
		this.setFromId(chapter.getFromId());
		this.setIsVip(chapter.getIsVip());
		this.setOrder(chapter.getOrder());
		this.setType(chapter.getType());
		this.setUrl(chapter.getUrl());
		this.setBookUrl(chapter.getBookUrl());
	}

	public int getChapterId() {
		return this.id;
	}

	public void setChapterId(int id) {
		this.id = id;
	}

	public int getBookId() {
		return this.bookId;
	}

	public void setBookId(int bookId) {
		this.bookId = bookId;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getDownloaded() {
		// unless flagged, a chapter counts as downloaded when its xml file exists
		if (!downloaded)
			return new File(SystemConfig.getBookDir() + bookId + "/" + id + ".xml").exists();
		return true;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	@Override
	public void onLoad() {
		// Runs first so a stored type and path replace the in-memory ones before the branch below
		// chooses text or images.
		loadXml();
		FileInputStream fis = null;
		try {
			if (getType() == TYPE_TEXT) {
				if (getPath() == null) {
					text = null;
					return;
				}
				File file = new File(getPath());
				// A missing text file leaves text as it was instead of clearing it.
				if (!file.exists())
					return;

				fis = new FileInputStream(file);
				// The buffer is sized by available(), the bytes left in the file stream, and
				// filled by one read call; an empty file sets text to null.
				if (fis.available() > 0) {
					byte[] buffer = new byte[fis.available()];
					fis.read(buffer, 0, buffer.length);
					text = buffer;
				} else {
					text = null;
				}
			} else {
				// For non-zero types, path holds a comma-separated list of image paths rather than
				// a single text file; a chapter not stored yet has none.
				if (path != null && path.length() > 0)
					images = path.split(",");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads <bookdir><bookId>/<id>.xml, so book 7 chapter 42 reads 7/42.xml under the book
	 * directory, and takes the trimmed text of the first type and path elements; absent elements
	 * or a missing file leave the current values.
	 */
	private void loadXml() {
		File file = new File(SystemConfig.getBookDir() + bookId + "/" + id + ".xml");
		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				XML xml = KXMLparser.parser(fis);
				XML type = xml.find1stByName("type");
				if (type != null)
					this.setType(Integer.parseInt(type.getText().trim()));
				XML path = xml.find1stByName("path");
				if (path != null)
					this.setPath(path.getText().trim());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes the file loadXml reads, replacing any existing one; the book's directory must already
	 * exist, or opening the stream fails and the error is only printed.
	 */
	public void saveXml() {
		final StringBuilder sbXml = new StringBuilder();
		sbXml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sbXml.append("<Chapter>");
		sbXml.append("<type>" + getType() + "</type>");
		sbXml.append("<path>" + getPath() + "</path>");
		sbXml.append("</Chapter>");
		File file = new File(SystemConfig.getBookDir() + bookId + "/" + id + ".xml");
		Writer fw = null;
		try {
			// in the utf-8 the declaration names, whatever the platform's charset
			fw = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
			fw.write(sbXml.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Wraps each reader chapter through the copy constructor, keeping list order, so the new items
	 * carry default ids and path.
	 */
	public static ArrayList<Chapter> transform(ArrayList<com.solleto.read.Chapter> list) {
		ArrayList<Chapter> result = new ArrayList<Chapter>();
		for (com.solleto.read.Chapter item : list) {
			Chapter chapter = new Chapter(item);
			result.add(chapter);
		}
		return result;
	}

	/**
	 * Adds the same objects, only typed as the superclass; nothing is copied.
	 */
	public static ArrayList<com.solleto.read.Chapter> chaptersToReadChapters(ArrayList<Chapter> chapters) {
		ArrayList<com.solleto.read.Chapter> rst = new ArrayList<com.solleto.read.Chapter>();
		for (Chapter c : chapters) {
			rst.add(c);
		}
		return rst;
	}

	/**
	 * Reads the keys toMap writes; bookid, id, ckey, order and type must hold integers or
	 * Integer.parseInt throws, while a missing boolean key reads as false.
	 */
	public static Chapter createFromMap(Map<String, String> data) {
		Chapter c = new Chapter();
		c.setBookId(Integer.parseInt(data.get("bookid")));
		c.setDownloaded(Boolean.parseBoolean(data.get("downloaded")));
		c.setChapterId(Integer.parseInt(data.get("id")));
		c.setPath(data.get("path"));
		c.setBookUrl(data.get("bookurl"));
		c.setCache(Boolean.parseBoolean(data.get("cache")));
		c.setChapterName(data.get("chaptername"));
		c.setCKey(Integer.parseInt(data.get("ckey")));
		c.setFromId(data.get("fromid"));
		c.setIsVip(Boolean.parseBoolean(data.get("isvip")));
		c.setOrder(Integer.parseInt(data.get("order")));
		c.setType(Integer.parseInt(data.get("type")));
		c.setUrl(data.get("url"));
		return c;
	}

	/**
	 * downloaded comes from getDownloaded, so a chapter whose xml file exists maps to true and
	 * returns from createFromMap with the flag set.
	 */
	public static Map<String, String> toMap(Chapter chapter) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("bookid", String.valueOf(chapter.getBookId()));
		data.put("downloaded", String.valueOf(chapter.getDownloaded()));
		data.put("id", String.valueOf(chapter.getChapterId()));
		data.put("path", chapter.getPath());
		data.put("bookurl", chapter.getBookUrl());
		data.put("cache", String.valueOf(chapter.getCache()));
		data.put("chaptername", chapter.getChapterName());
		data.put("ckey", String.valueOf(chapter.getCKey()));
		data.put("fromid", chapter.getFromId());
		data.put("isvip", String.valueOf(chapter.getIsVip()));
		data.put("order", String.valueOf(chapter.getOrder()));
		data.put("type", String.valueOf(chapter.getType()));
		data.put("url", chapter.getUrl());
		return data;
	}
}
