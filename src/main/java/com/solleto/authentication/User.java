/*
 * Talks to two remote services for the current user: one reports login state and coin balance, the
 * other prices and buys chapters. A single lazily created instance keeps the user name last read
 * by isAuthenticated. Each call fetches through HttpUtil and parses the body as JSON. Any
 * exception falls back to a default: false, 0 or null.
 */
package com.solleto.authentication;

import com.solleto.util.HttpUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class User {

	//用户信息
	private String _userName;
	
	//单例方式
	private static User _Instance;
	
	private User() {
		
	}
	
	public static User getInstance()
	{
		if( _Instance == null )
			_Instance = new User();
		return _Instance;
	}	
	
	public static String PASSURL="http://my.reader.example/";
	public static String PAYURL="http://android.reader.example/";
	
	public String getUserName(){
		return _userName;
	}
	/**
	 * 判断用户是否通过认证
	 * @return 
	 */
	public boolean isAuthenticated(){
		String checkurl = PASSURL+"do.dll?n=GetCurrentUser&t=Cnaws.Web.Sites,Cnaws.Web&v=inituserresult&rnd=";		
		boolean result = false;
		try {
			byte[] datas = HttpUtil.getData(checkurl);
			
			String istring = new String(datas);
			// The reply has the form name=json; unless it splits into exactly two parts at '=',
			// the result stays false and the stored name is left unchanged.
			String[] params = istring.split("=");
			if(params.length==2){
				String json = params[1].trim();
				JSONObject jobj = new JSONObject(json);
				JSONObject rs = jobj.getJSONObject("result");
				// The name is stored before the flag is read, so a reply lacking IsAuthenticated
				// still updates the name while returning false.
				_userName = rs.getString("Name");
				result = rs.getBoolean("IsAuthenticated");
			}

		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * 获得用户虚拟币数量
	 * @return
	 */
	public int getAmount(){
		String checkurl = PASSURL+"do.dll?n=GetUserInfo&t=Cnaws.UserEx.UserInfo,Cnaws.UserEx";	
		
		int amount = 0;
		try {
			byte[] datas = HttpUtil.getData(checkurl);
			String istring = new String(datas);
			JSONObject jobj = new JSONObject(istring);

			JSONObject rs = jobj.getJSONObject("result");
			// The balance is result.VipMoney; a failed request also yields 0, so callers cannot
			// tell an empty balance from an error.
			amount = rs.getInt("VipMoney");
		} catch (Exception e) {
		}
		return amount;
	}
	
	/**
	 * 获得指定章节的价格
	 * @param cids
	 * @return
	 */
	public int getPay(String cids){
		String posturl = PAYURL+"useroperator/?action=getpay&chapters=";
		// cids is appended to the query exactly as given.
		String url = posturl+cids;
		int price = 0;
        try {
            byte[] datas = HttpUtil.getData(url,"",false,3600);
            String istring = new String(datas);
    		JSONObject jobj = new JSONObject(istring);
    		price = jobj.getInt("result");
        } catch (Exception e) {
        }
        return price;
		
	}
	
	/**
	 * 付费
	 * @param cids
	 * @return
	 */
	public HashMap<String,String> pay(String cids){
		HashMap<String,String> paylist = new HashMap<String, String>();
		String url = PAYURL+"useroperator/?action=pay&chapters=";
		try {

			byte[] datas = HttpUtil.getData(url+cids,"",false,3600);
			
			String istring = new String(datas);
			JSONObject jobj = new JSONObject(istring);
			JSONObject rs = jobj.getJSONObject("result");
			// The map holds one 'failed' entry plus one entry per bought chapter, each keyed by
			// cid with its ckey as value.
			paylist.put("failed", rs.getString("failed"));
			JSONArray list = rs.getJSONArray("list");
			for(int i=0;i<list.length();i++){
				JSONObject pc = list.getJSONObject(i);
				paylist.put(pc.getString("cid"), pc.getString("ckey"));
			}
			
		} catch (Exception e) {
			// Any failure, even after some entries were added, returns null, so callers never
			// receive a partial map.
			paylist = null;
		}
		return paylist;
	}
	
}
