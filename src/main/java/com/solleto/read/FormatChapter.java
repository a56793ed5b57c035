/*
 * Fetches chapter text from its URL through HttpUtil, honoring the cache flag; a failure leaves
 * text unchanged.
 */
package com.solleto.read;

import com.solleto.util.HttpUtil;

public class FormatChapter extends Chapter{
	private static final long serialVersionUID = 1L;

	public void onLoad(){
		try{
			text=HttpUtil.getData(getUrl(),"",getCache());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
