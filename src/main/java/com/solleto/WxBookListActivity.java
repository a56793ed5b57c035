/*
 * Answers a WeChat request for content: the user picks a book from the local shelf or from the
 * cloud favorites, and the book is sent back as the response to that request. The launching
 * intent's extras hold the request, and its transaction is copied into the response so the two
 * match. The favorites tab is filled only when the user is logged in. LoginReceiver, registered in
 * onCreate and unregistered in onDestroy, fills it when a LOGIN_OK broadcast arrives.
 */
package com.solleto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.solleto.authentication.User;
import com.solleto.favorite.BookFavorite;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookOperation;
import com.solleto.passport.Login;
import com.solleto.pojo.Book;
import com.solleto.resource.book.BaseBook;
import com.solleto.util.FileUtil;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WxBookListActivity extends Activity {
	
	private IWXAPI api;
	private List<Map<String, String>> booklist;
	private List<Map<String, String>> favlist;
	/**
	 * Extras of the launching intent. getTransaction rebuilds the WeChat request from them.
	 */
	private Bundle bundle;
	private ListView lvBookList;
	private ListView lvFavList;
	private TextView tvGotoLogin;
	private Button btnGotoLogin;
	private LoginReceiver loginReceiver;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(getApplicationContext());
		
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		bundle = getIntent().getExtras();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wxbooklist);
		
		TabHost host = (TabHost)findViewById(R.id.tabs);
		host.setup();
		// Tab one shows the local books. Tab two shows the favorites frame, which holds the login
		// prompt until the user is logged in.
		host.addTab(host.newTabSpec("t1")
				.setIndicator(LayoutInflater.from(this).inflate(R.layout.wx_tab_item, null))
				.setContent(R.id.booklist));
		host.addTab(host.newTabSpec("t2")
				.setIndicator(LayoutInflater.from(this).inflate(R.layout.wx_tab_item_right, null))
				.setContent(R.id.favlistframe));
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WxBookListActivity.this.finish();
				
			}
		});
		
		tvGotoLogin = (TextView)findViewById(R.id.labGotoLogin);
		btnGotoLogin = (Button)findViewById(R.id.gotoLogin);
		btnGotoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent login = new Intent(WxBookListActivity.this, Login.class);
				startActivity(login);
			}
		});
		
		lvBookList = (ListView)findViewById(R.id.booklist);
		lvBookList.setOnItemClickListener(bookListListener);
		lvFavList = (ListView)findViewById(R.id.favlist);
		lvFavList.setOnItemClickListener(favListListener);
		
		loadBookList();
		
		// When not logged in, the favorites list stays hidden behind the login prompt until
		// LoginReceiver fires.
		if (User.getInstance().isAuthenticated()) {
			loadFavList();
			btnGotoLogin.setVisibility(View.GONE);
			tvGotoLogin.setVisibility(View.GONE);
			lvFavList.setVisibility(View.VISIBLE);
		}
		
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN_OK");
		registerReceiver(loginReceiver, filter);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}
	
	private void loadBookList() {
		BookOperation bookOperation = new BookOperation(this);
		ArrayList<Book> books = bookOperation.queryAllBook();
		// Each row keeps the page URL, summary and image path for sendResp. Only the name and
		// author are displayed, and the author appears in the R.id.domain view.
		booklist = new ArrayList<Map<String, String>>();
		Map<String, String> data;
		for(Book book : books) {
			data = new HashMap<String, String>();
			data.put("bookurl", BaseBook.getPageUrl(book.getUrl()));
			data.put("bookname", book.getName());
			data.put("authorname", book.getAuthor());
			data.put("summary", book.getSum());
			data.put("imgpath", book.getImage());
			booklist.add(data);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, booklist, R.layout.wxbooklist_item,
				new String[]{"bookname", "authorname"}, new int[]{R.id.bookname, R.id.domain});
		lvBookList.setAdapter(adapter);
	}
	
	private void loadFavList() {
		try {
			String requestUrl = "http://fav.reader.example/FullBookFavorite.php?action=getlist&url=";
			// The request runs on the calling thread, which is the main thread here. Any exception
			// is printed, and the favorites list is left as it was.
			ArrayList<BookFavorite> myfavoriteList = FavoriteCloudClient.GetFavoriteList(requestUrl);
			favlist = new ArrayList<Map<String, String>>();
			Map<String, String> data;
			for(BookFavorite fav : myfavoriteList) {
				data = new HashMap<String, String>();
				data.put("bookurl", BaseBook.getPageUrl(fav.getUrl()));
				data.put("bookname", fav.getContent().getName());
				data.put("authorname", fav.getContent().getAuthor());
				data.put("summary", fav.getContent().getSummary());
				data.put("imgpath", fav.getContent().getImage());
				favlist.add(data);
			}
			SimpleAdapter adapter = new SimpleAdapter(this, favlist, R.layout.wxbooklist_item,
					new String[]{"bookname", "authorname"}, new int[]{R.id.bookname, R.id.domain});
			lvFavList.setAdapter(adapter);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void sendResp(String bookUrl, String bookName, String summary, String imgPath) {
		WXAppExtendObject appdata = new WXAppExtendObject();
		appdata.extInfo = "this is ext info";
		// The book's page URL travels as the bytes of the app-extend object, encoded with the
		// platform default charset.
		appdata.fileData = bookUrl.getBytes();

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = appdata;

		msg.title = "分享给你一本书";
		// The description is the book name, a CRLF, and the summary with its CRLFs removed, cut to
		// 25 characters. A 40-character summary keeps only its first 25.
		if (summary.replace("\r\n", "").length()>25) {
			msg.description = bookName + "\r\n" + summary.replace("\r\n", "").substring(0, 25);
		} else {
			msg.description = bookName + "\r\n" + summary.replace("\r\n", "");
		}
		msg.thumbData = FileUtil.getThumbData(this, imgPath);

		GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
		// WeChat matches the response to its request by this transaction.
		resp.transaction = getTransaction();
		resp.message = msg;

		api.sendResp(resp);
	}

	/**
	 * Sends the chosen shelf book back to WeChat and closes this screen.
	 */
	private AdapterView.OnItemClickListener bookListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> data = booklist.get(position);
			sendResp(data.get("bookurl"), data.get("bookname"), data.get("summary"), data.get("imgpath"));
			WxBookListActivity.this.finish();
		}
	};
	
	private AdapterView.OnItemClickListener favListListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> data = favlist.get(position);
			sendResp(data.get("bookurl"), data.get("bookname"), data.get("summary"), data.get("imgpath"));
			WxBookListActivity.this.finish();
		}
	};
	
	private String getTransaction() {
		return new GetMessageFromWX.Req(bundle).transaction;
	}
	
	/**
	 * Repeats the logged-in setup from onCreate when a login happens while this screen is open.
	 */
	class LoginReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (User.getInstance().isAuthenticated()) {
				loadFavList();
				btnGotoLogin.setVisibility(View.GONE);
				tvGotoLogin.setVisibility(View.GONE);
				lvFavList.setVisibility(View.VISIBLE);
			}
		}
		
	}
}
