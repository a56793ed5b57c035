/*
 * Loads a chapter by running the "ChapterPage" flow of the parse rule for its URL, with an inner
 * client gathering each page's text and downloaded image paths. Afterwards the chapter becomes an
 * image chapter if images were gathered, then a text chapter if text was, so text wins when both
 * appear.
 */
package com.solleto.read;

import com.solleto.parse.ParseFlow;
import com.solleto.parse.ParseFlowClient;
import com.solleto.parse.ParseRule;
import com.solleto.util.HttpUtil;

import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class RemoteChapter extends Chapter {
	private static final long serialVersionUID = 1L;
	private ParseRule rule;

	public void onLoad() {
		// Cleared first so a failed or empty parse leaves no text from an earlier load.
		text=null;
		try{
			rule=ParseRule.getParseRule(getUrl());
			String url=getUrl();			 
			ParseFlow flow=rule.getFlow("ChapterPage");
			ChapterParseFlowClient client=new ChapterParseFlowClient();
			if(flow!=null){
				flow.setParseFlowClient(client);
				flow.work(url, "ChapterPage", "", true,getCache());
			}	
			if(client.imageList.size()>0){
				setType(TYPE_IMAGE);
				images=new String[client.imageList.size()];
				for (int i = 0; i < images.length; i++) {
					images[i]=client.imageList.get(i);
				}
			}
			if(client.sb.length()>0){
				setType(TYPE_TEXT);
				text=client.sb.toString().getBytes();
			}
		}catch(Exception e){
			e.printStackTrace();
		}			
	}
	class ChapterParseFlowClient extends ParseFlowClient {
		public StringBuilder sb=new StringBuilder();
		public Vector<String> imageList=new Vector<String>();
		public boolean isStartFlow = false;

		public void onFlowStart(String url, String flowName) {
			isStartFlow = true;
		}

		public void onFlowPageEnd(String url, String flowName,
				HashMap<String, String> result, HashMap<String, String[]> arrResult) {
			// A page with ImageFlag set counts as images only; its Chapter text is ignored.
			if (result.get("ImageFlag") != null) {
				String[] ss=arrResult.get("Images");
				if (ss.length > 0) {					
					for (String s : ss) {
						try {
							// Relative paths resolve against the page URL, e.g. img/1.jpg on a
							// page at /a/b.html becomes /a/img/1.jpg; a failing image is skipped.
							if(!s.startsWith("http://")){
								s=new URL(new URL(url),s).toString();
							}
							String path=HttpUtil.getFile(s,url,RemoteChapter.this.getCache());
							imageList.add(path);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}else{
				String textString = result.get("Chapter");
				if(textString!=null){
					sb.append(textString);
				}
			}
		}

		public void onFlowEnd(String url, String flowName) {
		}
	}
}
