/*
 * Models one saved book from the favorites feed. JsonToObject turns a feed JSON object into the
 * URL, names and a nested BookInfo, and getBook then picks the book class from BookInfo's type.
 * getPageUrl maps the feed's API link to the site's page link, and BookInfo.loadCover fetches or
 * substitutes the cover image.
 */
package com.solleto.favorite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.solleto.R;
import com.solleto.resource.book.BaseBook;
import com.solleto.resource.book.Book;
import com.solleto.resource.book.FormatBook;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFavorite {
	
	private String id;
	private String name;
	private String username;
	private String url;
	private BookInfo bookinfo; 

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getUserName() {
		return username;
	}
	public void setUserName(String name) {
		this.username = name;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public BookInfo getContent() {
		return bookinfo;
	}
	public void setContent(BookInfo content) {
		this.bookinfo = content;
	}
	
	/**
	 * id, name, url and bookinfos are required, and getString throws JSONException if any is
	 * missing; only username is optional. The url is URL-decoded with the platform default
	 * charset.
	 */
	public static BookFavorite JsonToObject(JSONObject jsonobject) throws JSONException {
		BookFavorite rst = new BookFavorite();
		rst.setId(jsonobject.getString("id"));
		rst.setName(jsonobject.getString("name"));
		if(jsonobject.has("username")){
			rst.setUserName(jsonobject.getString("username"));
		}
		rst.setUrl(URLDecoder.decode(jsonobject.getString("url")));
		BookInfo info = new BookInfo();
		// bookinfos arrives as an array string whose first object is read, so brackets inside the
		// texts stay. For example, [{"bookname":"x"}] gives {"bookname":"x"}.
		JSONObject infojson = BookInfo.GetJsonObject(new JSONArray(jsonobject.getString("bookinfos")).getString(0));
		info.setName(infojson.getString("bookname"));
		info.setAuthor(infojson.getString("author"));
		info.setImage(infojson.getString("image"));
		info.setSummary(infojson.getString("summary"));
		// booktype must be numeric; 0 and 1 are the values getBook understands.
		info.setBookType(infojson.getInt("booktype"));
		rst.setContent(info);
		return rst;
	}

	public BaseBook getBook() {
		BaseBook rbook;
		// A type that was never set reads as 0 and gives a FormatBook. Any value other than 0 or 1
		// returns null, which callers must handle.
		switch(bookinfo.getBookType()){
		case 0://格式化
			rbook = new FormatBook(url);
			break;
		case 1://非格式化
			rbook = new Book(url);
			break;
		default:
			rbook = null;
		}
		return rbook;
	}
	
	public String getPageUrl() {
		String rst = url;
		// find searches anywhere in the URL and keeps only the digits after id=. For example,
		// id=123 becomes the page path Book/123/BookInfo.htm on the site, and a URL without the
		// pattern comes back unchanged.
		Pattern pattern = Pattern.compile("http://so\\.bookportal\\.example/api/book\\?id=(\\d+)");
		Matcher matcher = pattern.matcher(url);
		if(matcher.find()){
			String bookid = matcher.group(1);
			rst = "http://i.bookportal.example/Book/" + bookid + "/BookInfo.htm";
		}
		return rst;
	}
	
	public static class BookInfo{
		private String name;
		private String author;
		private String summary;
		private String image;
		private Drawable imageDrawable;
		private String updatename;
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
		
		public Drawable getImageDrawable() {
			return imageDrawable;
		}
		/**
		 * Blocks on the network, so it belongs off the UI thread. Only an http image URL is
		 * downloaded; anything else, https included, gets the bundled default cover. On any error
		 * imageDrawable keeps its previous value, which is null on the first call.
		 */
		public void loadCover(Context context) {
			try{
				if(URLUtil.isHttpUrl(this.image)){
					URL myFileUrl = new URL(this.image);  
					HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();  
					conn.setDoInput(true);  
					conn.connect();  
					InputStream is = conn.getInputStream();
					try {
						this.imageDrawable = Drawable.createFromStream(is, "src");
					} finally {
						// The stream and connection are released even when decoding fails.
						is.close();
						conn.disconnect();
					}
				}else{
					Resources r = context.getResources();
					this.imageDrawable = r.getDrawable(R.drawable.default_cover);
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public String getSummary() {
			return summary;
		}
		public void setSummary(String summary) {
			this.summary = summary;
		}
		public String getUpdateName() {
			return updatename;
		}
		public void setUpdateName(String updatename) {
			this.updatename = updatename;
		}
		
		private int booktype;
		public int getBookType() {
			return booktype;
		}
		public void setBookType(int bookType) {
			this.booktype = bookType;
		}
		
		public static JSONObject GetJsonObject(String content) throws JSONException {
			return new JSONObject(content);
		}
	}
	
}
