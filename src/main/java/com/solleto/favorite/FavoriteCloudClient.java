/*
 * Talks to the favorites web service over HttpUtil. RequestFullBookFavorite reports a request's
 * outcome and GetFavoriteList parses a list feed. getCurrentFavorite fetches the current-favorites
 * feed and caches it in a file, falling back to that file when offline or when network access is
 * not wanted.
 */
package com.solleto.favorite;

import android.content.Context;

import com.solleto.config.SystemConfig;
import com.solleto.util.HttpUtil;
import com.solleto.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteCloudClient {
	
	private static String FAVORITECLOUDURL = "";
	
	public static int addBookFavorite(BookFavoritInfo book){
		return 1;
	}
	
	/**
	 * Returns -1 when the response text contains -1 anywhere, 1 for any other response, and 0 when
	 * the request throws.
	 */
	public static int RequestFullBookFavorite(String url) {
		int rst = 0;
		try{
			String rcontent = new String(HttpUtil.getData(url));
			if(rcontent.indexOf("-1")>-1){
				rst = -1;
			}else{
				rst = 1;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
	public static ArrayList<BookFavorite> GetFavoriteList(String url) throws JSONException{
		ArrayList<BookFavorite> rst = new ArrayList<BookFavorite>();
		JSONObject object = null;
		try {
			String content = new String(HttpUtil.getData(url));
			object = new JSONObject(content);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// null means the feed could not be fetched or parsed. Otherwise entries that fail to
		// convert are skipped, so the list may be shorter than the feed.
		if(object == null){
			rst = null;
		}else{
			try {
				JSONArray list = object.getJSONArray("list");
				for(int i=0; i<list.length(); i++){
					try{
						rst.add(BookFavorite.JsonToObject(list.getJSONObject(i)));
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return rst;
	}
	
	public static ArrayList<BookFavorite> getCurrentFavorite(Context context, int count, boolean networkAccess) {
		ArrayList<BookFavorite> rst = new ArrayList<BookFavorite>();
		String dataDir = SystemConfig.getDataDir();
		String favfile = "http://fav.bookportal.example/CurrentFavorite.php";
		// The cache file is named by the MD5 of the feed URL, inside the data directory.
		String currentfavpath = dataDir + StringUtil.getMD5Str(favfile);
		JSONObject object = null;
		try {
			File currentFileData = new File(currentfavpath);
			if(HttpUtil.isNetworkAvailable(context) && networkAccess){
				String content = new String(HttpUtil.getData(favfile));
				// Parsing comes before writing, so a response that isn't JSON throws and leaves
				// the old cache as it is.
				object = new JSONObject(content);
				if(currentFileData.exists() == false){
					currentFileData.createNewFile();
				}
				FileWriter fw = new FileWriter(currentFileData, false);
				try {
					fw.write(content);
				} finally {
					fw.close();
				}
			}else{
				// 无网络或不刷新时读取本地缓存
				if(currentFileData.exists()){
					FileInputStream stream = new FileInputStream(currentFileData);
					// available() is taken as the whole file length; an empty file leaves object
					// null.
					if(stream.available()>0){
						byte[] buf = new byte[stream.available()];
						stream.read(buf, 0, buf.length);
						String content = new String(buf);
						// closed before parsing, which may throw
						stream.close();
						object = new JSONObject(content);
					}
					stream.close();
				}
			}
			
			// With no object, from an empty or missing cache, this throws and the empty list is
			// returned. Otherwise at most count entries with a non-empty url are kept.
			JSONArray list = object.getJSONArray("list");
			for(int i=0; i<list.length() && rst.size() < count; i++){
				try{
					BookFavorite item = BookFavorite.JsonToObject(list.getJSONObject(i));
					if(item.getUrl().length() > 0){
						rst.add(item);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rst;
	}
	
}
