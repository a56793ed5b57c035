/*
 * Shows a list of book favourites fetched over HTTP on a background thread. With a "username"
 * extra it loads that user's list and marks the adapter as not the viewer's own. Without one it
 * loads the signed-in user's list, opening Login if nobody is signed in. The worker thread stores
 * its result in myfavoriteList and posts message 0, and the handler, on the main thread, runs
 * setData to build the adapter and swap the progress bar back for the title and refresh button. A
 * LOGIN_OK broadcast triggers a reload; its receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.solleto;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.authentication.User;
import com.solleto.favorite.BookFavorite;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.favorite.MyFavoriteAdapter;
import com.solleto.help.Help;
import com.solleto.passport.Login;
import com.solleto.util.HttpUtil;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.ArrayList;

public class MyFavoriteActivity extends Activity {
	private ListView favoritelist;
	private ArrayList<BookFavorite> myfavoriteList = null;
	private MyFavoriteAdapter favoriteItemAdapter;
	private Handler handler;
	private String username;// 用户名
	private TextView title;
	private LoginReceiver loginReceiver;
	private ProgressBar loadBar;
	private Button btnBack;
	private Button btnRefresh;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myfavorite);

		favoritelist = (ListView) findViewById(R.id.favoritelist);
		btnBack = (Button) findViewById(R.id.btnBack);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		title = (TextView) findViewById(R.id.title);
		loadBar = (ProgressBar) findViewById(R.id.loadprogress);

		username = getIntent().getStringExtra("username");
		if (username != null) {
			// Masks the name to its first character: "abc" gives "a***的" followed by the layout's
			// title text.
			title.setText(username.substring(0, 1) + "***的" + title.getText());
		}

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});

		// Created on the main thread, so handleMessage runs there, where setData can touch views;
		// only what 0 is acted on.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					setData();
					break;
				default:
					break;
				}
			}
		};
		if (HttpUtil.isNetworkAvailable(this)) {
			loadData();
		} else {
			// Without a network no fetch runs, but setData still runs, with myfavoriteList still
			// null on first load.
			handler.sendEmptyMessage(0);
			TispToastFactory.getToast(this, "请检查网络连接是否正常")
					.show();
		}
		loginReceiver = new LoginReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("LOGIN_OK");
		registerReceiver(loginReceiver, filter);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Hidden while loading; each path of the thread below ends by posting message 0, so
		// setData always restores them.
		title.setVisibility(View.GONE);
		btnRefresh.setVisibility(View.GONE);
		loadBar.setVisibility(View.VISIBLE);

		new Thread() {

			@Override
			public void run() {
				String url = null;
				if (username != null) {
					url = "http://fav.readerapp.example/GetFavorite.php?username="
							+ URLEncoder.encode(MyFavoriteActivity.this.username);
				} else {
					url = "http://fav.readerapp.example/FullBookFavorite.php?action=getlist&url=";

					// 没登陆
					if (!User.getInstance().isAuthenticated()) {
						Intent intent = new Intent(MyFavoriteActivity.this,
								Login.class);
						MyFavoriteActivity.this.startActivity(intent);
						handler.sendEmptyMessage(0);
						return;
					}
				}
				try {
					// If the fetch throws, myfavoriteList keeps its earlier value, which is null
					// on the first load.
					myfavoriteList = FavoriteCloudClient.GetFavoriteList(url);
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(0);
			}
		}.start();
	}

	private void setData() {
		try {
			favoriteItemAdapter = new MyFavoriteAdapter(this, myfavoriteList);
			if (username != null) {
				favoriteItemAdapter.setIsSelf(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		favoritelist.setAdapter(favoriteItemAdapter);
		favoriteItemAdapter.notifyDataSetInvalidated();

		title.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.GONE);

		// The "fav" help is shown only to a signed-in user with at least one favourite.
		if (User.getInstance().isAuthenticated() && myfavoriteList != null
				&& myfavoriteList.size() > 0) {
			Help.getInstance("fav", this).show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(loginReceiver);
	}

	/**
	 * Reloads the list when a LOGIN_OK broadcast arrives.
	 */
	class LoginReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	}
}
