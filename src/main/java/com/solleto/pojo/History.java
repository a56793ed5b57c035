/*
 * Holds one history entry, a name, url and creation time with a database id. It converts to and
 * from a string map whose keys match the table columns except id, which is "id" in the map and
 * "_id" in the table.
 */
package com.solleto.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class History implements Serializable{
	private static final long serialVersionUID = 1L;
	
	private int id;
	private String name;
	private String url;
	private Long createTime;
	
	public History(){
		// Defaults are id -1, empty strings and time 0, so a new object's getters return no null.
		this.id = -1;
		this.name = "";
		this.url = "";
		this.createTime = 0L;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		// Stored as given: path and query may be case-sensitive on the server.
		this.url = url;
	}
	
	public long getCreateTime() {
		return createTime;
	}
	
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	
	/**
	 * Reads the keys toMap writes. A missing or non-numeric createtime or id makes the parse throw
	 * NumberFormatException.
	 */
	public static History createFromMap(Map<String,String> map){
		History history = new History();
		
		history.setCreateTime(Long.parseLong(map.get("createtime")));
		history.setId(Integer.parseInt(map.get("id")));
		history.setName(map.get("name"));
		history.setUrl(map.get("url"));
		
		return history;
	}
	
	public static Map<String,String> toMap(History history){
		Map<String,String> map = new HashMap<String,String>();
		
		map.put("createtime",String.valueOf(history.getCreateTime()));
		map.put("id",String.valueOf(history.getId()));
		map.put("name",history.getName());
		map.put("url",history.getUrl());
		
		return map;
	}
	
	public interface HistoryDataBase{
		public static final int index_id = 0;
		public static final int index_name = 1;
		public static final int index_url = 2;
		public static final int index_create_time = 3;
		
		public static final String KEY_ID = "_id";
		public static final String KEY_NAME = "name";
		public static final String KEY_URL = "url";
		public static final String KEY_CREATE_TIME = "createtime";
		public static final String TABLE_NAME = "history";
		
		/**
		 * Column order matches the index constants: _id 0, name 1, url 2, createtime 3. The extra
		 * spaces do not change the SQL.
		 */
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" 
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ KEY_NAME + " TEXT,"
			+ " "+ KEY_URL + " TEXT,"
			+ " " + KEY_CREATE_TIME + " TEXT )";
	}
}
