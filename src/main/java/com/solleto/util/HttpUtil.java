package com.solleto.util;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solleto.cache.UrlCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Blocking HTTP GET helpers. Every request carries the login cookie kept in Setting; with the
 * cache flag a copy kept by UrlCache is served instead of fetching again.
 */
public class HttpUtil {

	private static final Pattern CHARSET = Pattern.compile("(?:charset|encoding)\\s*=\\s*[\"']?([\\w-]+)",
			Pattern.CASE_INSENSITIVE);

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The body length, from Content-Length or by counting; 0 or less on any failure.
	 */
	public static int getLength(String url) {
		try {
			HttpURLConnection conn = open(url, "", 0);
			int length = conn.getContentLength();
			if (length < 0)
				length = read(conn.getInputStream()).length;
			conn.disconnect();
			return length;
		} catch (Exception e) {
			return 0;
		}
	}

	public static byte[] getData(String url) throws Exception {
		return getData(url, "", false, 0);
	}

	public static byte[] getData(String url, String referer, boolean cache) throws Exception {
		return getData(url, referer, cache, 0);
	}

	/**
	 * timeout is the connect and read timeout in milliseconds, 0 for none.
	 */
	public static byte[] getData(String url, String referer, boolean cache, int timeout) throws Exception {
		if (cache) {
			byte[] data = UrlCache.getInstance().getData(url);
			if (data.length > 0)
				return data;
		}
		HttpURLConnection conn = open(url, referer, timeout);
		byte[] data = read(conn.getInputStream());
		conn.disconnect();
		if (cache)
			UrlCache.getInstance().setCache(url, data);
		return data;
	}

	/**
	 * Saves the resource in UrlCache and returns the path of that file.
	 */
	public static String getFile(String url, String referer, boolean cache) throws Exception {
		if (cache) {
			String path = UrlCache.getInstance().getFile(url);
			if (path.length() > 0)
				return path;
		}
		HttpURLConnection conn = open(url, referer, 0);
		InputStream in = conn.getInputStream();
		String path = UrlCache.getInstance().setCache(url, in);
		in.close();
		conn.disconnect();
		return path;
	}

	public static String getString(String url) throws Exception {
		return getString(url, null, "", false);
	}

	public static String getString(String url, boolean cache) throws Exception {
		return getString(url, null, "", cache);
	}

	public static String getString(String url, String encoding) throws Exception {
		return getString(url, encoding, "", false);
	}

	/**
	 * A null or empty encoding takes the charset of the response header, then the one the page or
	 * its XML declaration names, then UTF-8.
	 */
	public static String getString(String url, String encoding, String referer, boolean cache) throws Exception {
		if (cache) {
			String s = UrlCache.getInstance().getString(url);
			if (s.length() > 0)
				return s;
		}
		HttpURLConnection conn = open(url, referer, 0);
		byte[] data = read(conn.getInputStream());
		if (encoding == null || encoding.length() == 0)
			encoding = charset(conn.getContentType());
		if (encoding == null)
			encoding = charset(new String(data, 0, Math.min(data.length, 1024), "ISO-8859-1"));
		if (encoding == null)
			encoding = "UTF-8";
		conn.disconnect();
		String s = new String(data, encoding);
		if (cache)
			UrlCache.getInstance().setCache(url, s);
		return s;
	}

	private static String charset(String s) {
		if (s == null)
			return null;
		Matcher m = CHARSET.matcher(s);
		return m.find() ? m.group(1) : null;
	}

	private static HttpURLConnection open(String url, String referer, int timeout) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		if (referer != null && referer.length() > 0)
			conn.setRequestProperty("Referer", referer);
		// Setting keeps the first context it is given; here the application's, when no screen
		// has given one yet.
		String cookie = Setting.getInstance(ActivityThread.currentApplication()).getLoginCookie();
		if (cookie.length() > 0)
			conn.setRequestProperty("Cookie", cookie);
		return conn;
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) > 0)
			out.write(buffer, 0, len);
		in.close();
		return out.toByteArray();
	}
}
