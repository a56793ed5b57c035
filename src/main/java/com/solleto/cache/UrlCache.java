/*
 * Stores downloaded content as files in the temp folder, one file per URL named by the URL's MD5
 * hash, and reads it back as text, bytes or a file path. Every read, write and delete on the
 * single instance holds one shared lock. A reader going through this class therefore never sees a
 * file that another setCache call is still writing. getFile refreshes a file's modified time.
 * deleteCaches removes files older than seven days by that time, so entries still being looked up
 * by path are kept.
 */
package com.solleto.cache;

import com.solleto.config.SystemConfig;
import com.solleto.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

public class UrlCache {

	/**
	 * Chunk size in bytes for copying a stream in the stream form of setCache.
	 */
	public static final int BUFFER_SIZE = 10240;
	private static UrlCache instance;
	private Object locker = new Object();

	public static UrlCache getInstance() {
		if (instance == null) {
			instance = new UrlCache();
		}
		return instance;
	}

	private UrlCache() {

	}

	/**
	 * 在指定的缓存地址存入string
	 * 
	 * @param url
	 * @param data
	 */
	public void setCache(String url, String data) {
		synchronized (locker) {
			try {
				File file = new File(getFileName(url));
				if (!file.exists())
					file.createNewFile();

				// Opening with append set to false truncates the file, so a shorter value fully
				// replaces a longer earlier one.
				FileWriter fw = new FileWriter(file, false);
				fw.write(data);
				fw.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 在指定的缓存地址存入二进制数据
	 * 
	 * @param url
	 * @param data
	 */
	public void setCache(String url, byte[] data) {
		synchronized (locker) {
			try {
				File file = new File(getFileName(url));
				if (!file.exists())
					file.createNewFile();

				FileOutputStream out = new FileOutputStream(file, false);
				out.write(data);
				out.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 在指定的缓存地址存入数据流
	 * 
	 * @param url
	 * @param in
	 * @return
	 */
	public String setCache(String url, InputStream in) {
		// Returns the full path on success. On any failure it closes and deletes the partial file
		// and returns an empty string, so callers test for empty instead of catching.
		String filename = getFileName(url);
		synchronized (locker) {
			File file = new File(filename);
			FileOutputStream outputStream = null;
			try {
				if (!file.exists())
					file.createNewFile();
				outputStream = new FileOutputStream(file, false);
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				while (true) {
					len = in.read(buffer, 0, BUFFER_SIZE);
					// read returns -1 at end of stream; a return of 0 also ends the copy.
					if (len <= 0)
						break;
					outputStream.write(buffer, 0, len);
				}
				outputStream.flush();
				outputStream.close();
				return filename;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			file.delete();
			return "";
		}
	}

	/**
	 * 获取指定的缓存URL 内容，如果文件不存在返回空字符串
	 * 
	 * @param url
	 * @return
	 */
	public String getString(String url) {
		String s = "";
		synchronized (locker) {
			try {
				File file = new File(getFileName(url));
				if (file.exists()) {
					FileInputStream stream = new FileInputStream(file);
					// available() sizes the buffer; an existing but empty file yields the empty
					// string.
					if (stream.available() > 0) {
						byte[] data = new byte[stream.available()];
						stream.read(data, 0, data.length);
						s = new String(data);
					}
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return s;
	}

	/**
	 * 获取指定的缓存URL 内容的二进制，如果文件不存在返回长度为0的数据
	 * 
	 * @param url
	 * @return
	 */
	public byte[] getData(String url) {
		byte[] data = new byte[0];
		synchronized (locker) {
			try {
				File file = new File(getFileName(url));
				if (file.exists()) {
					FileInputStream stream = new FileInputStream(file);
					// An empty or missing file leaves the zero-length array in place.
					if (stream.available() > 0) {
						data = new byte[stream.available()];
						stream.read(data, 0, data.length);
					}
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return data;
	}

	/**
	 * 获取指定缓存URL文件对应的文件名称，如果文件不存在返回长度为0的字符串
	 * 
	 * @param url
	 * @return
	 */
	public String getFile(String url) {
		synchronized (locker) {
			File file = new File(getFileName(url));
			if (file.exists()) {
				// Refreshing the time marks the file as in use, so deleteCaches keeps it for
				// another seven days from now.
				file.setLastModified(System.currentTimeMillis());
				return file.getAbsolutePath();
			}
		}
		return "";
	}

	/**
	 * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which fits in int arithmetic.
	 */
	private final static long OUTTIME = 7 * 24 * 60 * 60 * 1000;

	private void deleteCache(File file) {
		synchronized (locker) {
			// A file last touched eight days ago is 691,200,000 ms old, above the limit, and is
			// deleted.
			if (System.currentTimeMillis() - file.lastModified() > OUTTIME) {
				file.delete();
			}
		}
	}

	public void deleteCaches() {
		// Only the top level of the temp folder is scanned.
		File file = new File(SystemConfig.getTempDir());
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteCache(f);
			}
		}
	}

	/**
	 * tempDir already ends with a separator, so the hash is appended directly; the same URL always
	 * gives the same file name.
	 */
	private static String getFileName(String url) {
		return SystemConfig.getTempDir() + StringUtil.getMD5Str(url);
	}

}
