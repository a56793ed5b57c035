/*
 * Adds a favorite site, or edits one when the "NavId" extra is nonzero, and returns
 * NAV_ADD_SUCCESS after saving. A tappable list of suggested sites comes from the analytics online
 * parameter "sitelist", and tapping an entry fills both fields. Saving runs on a background
 * thread, because it may download the site's page and icon. The icon is cached in a file named by
 * the MD5 of the host.
 */
package com.solleto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solleto.config.SystemConfig;
import com.solleto.operaction.UrlFavoriteOperation;
import com.solleto.pojo.UrlFavorite;
import com.solleto.util.HttpUtil;
import com.solleto.util.Parser;
import com.solleto.util.StringUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNavActivity extends Activity {
	/**
	 * 添加站点取消返回码
	 */
	public final static int NAV_ADD_CANCEL = 0;
	/**
	 * 添加站点成功返回码
	 */
	public final static int NAV_ADD_SUCCESS = 1;

	private UrlFavoriteOperation urlFavoriteOperation;

	private EditText etName;
	private EditText etUrl;
	private Button btnAdd;
	private int navId;
	private UrlFavorite fav;
	private ProgressDialog waitBar;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_nav_layout);

		etName = (EditText) findViewById(R.id.name);
		etUrl = (EditText) findViewById(R.id.url);
		btnAdd = (Button) findViewById(R.id.btnadd);

		btnAdd.setOnClickListener(listener);

		setResult(NAV_ADD_CANCEL);

		urlFavoriteOperation = new UrlFavoriteOperation(this);
		// An absent extra reads as 0, which means add mode.
		navId = getIntent().getIntExtra("NavId",0);
		
		if (navId != 0) {
			fav = urlFavoriteOperation.queryById(navId);
			// The loaded entry is kept in fav and edited in place when saving, so update keeps its
			// id.
			etName.setText(fav.getName());
			etUrl.setText(fav.getUrl());
		}

		waitBar = new ProgressDialog(this);
		waitBar.dismiss();
		
		loadSiteList();
		lvSite = (ListView) findViewById(R.id.sitelist);
		// The names are in the same order as list, so the clicked position indexes the matching
		// map in siteListener.
		String[] siteInfos=new String[list.size()];
		for(int i=0;i<list.size();i++){
			siteInfos[i]=list.get(i).get("name").toString();
		}
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, R.layout.nav_op_item,R.id.text,siteInfos);
		lvSite.setAdapter(adapter);
		lvSite.setOnItemClickListener(siteListener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			waitBar.setTitle("请稍候...");
			waitBar.show();
			// getIco may fetch two URLs, so the save runs off the UI thread.
			new Thread() {
				@Override
				public void run() {
					String name = etName.getText().toString();
					String url = etUrl.getText().toString();
					// The name is checked before the URL; an empty one stops the save and gets
					// focus.
					if (name.length() == 0) {
						focus(etName);
					} else if (url.length() == 0) {
						focus(etUrl);
					} else {
						String lowerUrl=url.toLowerCase();
						if(!lowerUrl.startsWith("http://")&&!lowerUrl.startsWith("https://")){
							url="http://"+url;
						}
						if (navId == 0) {
							UrlFavorite fav=new UrlFavorite();
							fav.setName(name);
							fav.setUrl(url);
							fav.setIcon(getIco(url));
							urlFavoriteOperation.insert(fav);
						} else {
							AddNavActivity.this.fav.setName(name);
							AddNavActivity.this.fav.setUrl(url);
							AddNavActivity.this.fav.setIcon(getIco(url));
							urlFavoriteOperation.update(fav);
						}
						waitBar.dismiss();
						setResult(NAV_ADD_SUCCESS);
						finish();
					}
				}
			}.start();
		}
	};
	
	/** Dismisses the wait dialog and moves focus to the empty field, on the UI thread. */
	private void focus(final EditText field) {
		runOnUiThread(new Runnable() {
			public void run() {
				waitBar.dismiss();
				field.requestFocus();
			}
		});
	}
	
	private ListView lvSite;
	private List<Map<String,Object>> list;
	private AdapterView.OnItemClickListener siteListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
				long arg3) {
			Map<String,Object> siteInfo=list.get(pos);
			etName.setText(siteInfo.get("name").toString());
			etUrl.setText(siteInfo.get("url").toString());
		}
		
	};
	
	/**
	 * Returns the icon file path as SystemConfig.getIcoDir() plus the MD5 of the host, so every
	 * URL on one host shares one file. An existing file needs no network. Otherwise the page's
	 * "shortcut icon" link is used, falling back to "/favicon.ico" on the host. Any exception
	 * gives "".
	 */
	private String getIco(String url){
		String fileName="";
		try {
			URL u=new URL(url);
			String host=u.getHost();
			fileName=SystemConfig.getIcoDir()+StringUtil.getMD5Str(host);
			File file=new File(fileName);
			if(!file.exists()){
				String html=HttpUtil.getString(url);
				String icoUrl="";
				Parser parser=new Parser(html);
				String[] ss=parser.eval("link[rel='shortcut icon']/@href");
				if(ss.length>0){
					icoUrl=new URL(u,ss[0]).toString();
				}
				parser.dispose();
				if(icoUrl.length()==0){
					icoUrl="http://"+host+"/favicon.ico";
				}
				byte data[]=HttpUtil.getData(icoUrl);
				// An empty download writes no file, but the path is still returned and stored as
				// the icon.
				if(data.length>0){
					FileOutputStream fs=new FileOutputStream(fileName);
					fs.write(data,0,data.length);
					fs.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			fileName="";
		}
		return fileName;
	}

	private void loadSiteList(){
		list=new ArrayList<Map<String,Object>>();
		
		String sitelist=MobclickAgent.getConfigParams(AddNavActivity.this, "sitelist");

		// A missing or empty parameter leaves list empty, so the site list shows nothing.
		if(sitelist==null||sitelist.length()==0){
			return;
		}
		
		Map<String,Object> map;
		// The pipes are escaped because split takes a regex, where "|" means alternation.
		String[] ss=sitelist.split("\\|\\|\\|");
		String[] links;
		for(int i=0;i<ss.length;i++){
			try {
				// An entry without "###" throws on links[1], which the catch skips, so only
				// well-formed entries are added.
				links=ss[i].split("###");
				map=new HashMap<String,Object>();
				map.put("name",links[0]);
				map.put("url",links[1]);
				list.add(map);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
