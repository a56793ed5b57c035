/*
 * Runs the main screen, a tabbed WebView browser with an address bar, a start page and a toolbar
 * for reading, downloading or bookmarking a book found on the current page. Each tab's
 * WebViewClient and WebChromeClient drive onLoad and onStopLoad, which update the bar, the icons,
 * the back/next buttons and the browsing history. Work that may block, such as login checks, page
 * recognition and book parsing, runs on plain threads. Those threads report back by posting
 * message codes to handler, which changes views on the UI thread. The url field holds the current
 * page and is shared by the callbacks, the buttons and the toolbar threads.
 */
package com.solleto;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.authentication.User;
import com.solleto.cache.UrlCache;
import com.solleto.config.SystemConfig;
import com.solleto.database.ReaderDBHelper;
import com.solleto.download.DownloadService;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.help.Help;
import com.solleto.initialize.Initialization;
import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.operaction.HistoryOperation;
import com.solleto.passport.EventUtil;
import com.solleto.passport.Login;
import com.solleto.pojo.BookMark;
import com.solleto.pojo.Chapter;
import com.solleto.pojo.Download;
import com.solleto.pojo.History;
import com.solleto.read.Book;
import com.solleto.resource.ResourceRecognizer;
import com.solleto.resource.book.BaseBook;
import com.solleto.util.HttpUtil;
import com.solleto.util.TispToastFactory;
import com.solleto.view.NavView;
import com.solleto.view.ToolBarView;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tabs and the current webView come from TouchActivity. This class wires the callbacks of each
 * tab's WebView, the address bar and the book toolbar to them.
 */
public class DuimuActivity extends TouchActivity{
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both operation objects are built first, because deleteHistory on the next lines already
        // queries historyOperation.
        historyOperation		= new HistoryOperation(this);
        bookMarkOperation		= new BookMarkOperation(this);
        deleteHistory();
        // Initialization runs on a worker thread while this dialog is shown, and that thread
        // dismisses the dialog when init returns.
        waitDlg 		= new ProgressDialog(this);	
		waitDlg.setTitle("请稍候...");
		waitDlg.show();
		new Thread()
		{
			public void run() 
			{
				Initialization init = new Initialization(DuimuActivity.this);
				init.init();
				waitDlg.dismiss();
			}
		}.start();
	    MobclickAgent.updateOnlineConfig(this);
        UmengUpdateAgent.update(this);
        MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
        iconView		= (ImageView) findViewById(R.id.icon);
		btnNext		    = (Button) findViewById(R.id.btnnext);
		btnBack			= (Button) findViewById(R.id.btnback);
		btnRefresh		= (Button) findViewById(R.id.btnRefresh);
		btnUser			= (Button) findViewById(R.id.btnUser);
		btnUserLogout	= (Button) findViewById(R.id.btnUserLogout);
		// Refresh reloads the stored url and calls onLoad at once, so the bar switches to its
		// loading state before any progress callback arrives.
		btnRefresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				webView.loadUrl(url);
				onLoad(url);
		    }	    	
	    });		
		btnStop	=(Button) this.findViewById(R.id.btnStop);
		btnStop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				webView.stopLoading();
		    }	    	
	    });
		
		btnIco			= (Button) findViewById(R.id.btnIco);
	    loadBar			= (ProgressBar) findViewById(R.id.circleProgressBar);
	    editText		= (TextView)findViewById(R.id.txtUrl);
	    editText.setClickable(true);
	    // The address field is not edited in place: tapping it opens CustomList and passes the
	    // current url as the "url" extra.
	    editText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.setClass(DuimuActivity.this, CustomList.class);
				startActivity(intent);
		    }	    	
	    });
	    // The Handler is created on the main thread with no explicit Looper, so handleMessage runs
	    // on the UI thread. The worker threads below post codes here instead of touching views
	    // themselves.
	    handler = new Handler(){

			@Override
			public void handleMessage(Message msg) 
			{					
				// Every message closes waitBar first, whatever its code, before the switch acts on
				// it.
				if (waitBar.isShowing())
				{
					waitBar.dismiss();
				}
				
				switch (msg.what)
				{
					case ISAUTH:
					{
						btnUserLogout.setVisibility(View.VISIBLE);
						btnUser.setVisibility(View.GONE);
						break;
					}
					case NOTAUTH:
					{
						btnUserLogout.setVisibility(View.GONE);
						btnUser.setVisibility(View.VISIBLE);	
						break;
					}
					case GO_URL:
					{
						msg.obj.toString();
						break;
					}
					case TOAST_SHOW:
					{
						TispToastFactory.getToast(DuimuActivity.this, msg.obj.toString()).show();
						break;
					}
					// NEED_LOGIN is sent when the favorite server answers -1. Choosing yes opens
					// Login, and onResume later re-runs checkLogin.
					case NEED_LOGIN:
					{
						new AlertDialog.Builder(DuimuActivity.this).setTitle("飞库阅读").setMessage("您需要登录才能下载").setIcon(
					    	android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
					        @Override
					        	public void onClick(DialogInterface dialog, int whichButton){
					        		Intent login = new Intent(DuimuActivity.this,Login.class);	
					        		startActivity(login);

					        	}
					    	}).setNegativeButton(android.R.string.no, null).show();

						break;
					}
					case MESSAGE_SHOW_TOOLBAR:
					{
						showToolbar();
						break;
					}
					default:
					{
						break;
					}
				}
				
			}	    	
	    };
	    // This opens the WebView favicon database in a private "icons" directory, which lets
	    // webView.getFavicon in onStopLoad return page icons.
	    WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());	
	    checkLogin();
	    timer = new Timer();
	    // The cache purge runs on the Timer's own thread, not the UI thread.
	    TimerTask deleteCacheTask = new TimerTask(){
			@Override
			public void run() {
				UrlCache.getInstance().deleteCaches();
			}
		};
		// The first purge comes 1000 ms after start, then one every 1000*60*60 = 3,600,000 ms,
		// which is hourly.
		timer.schedule(deleteCacheTask, 1000, 1000 * 60 * 60);
		//初始化创建新标签
		Button btnAdd= (Button) this.findViewById(R.id.add);
		btnAdd.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				// url is set before addTab, so the field already names the blank page the new tab
				// loads.
				url=BLANK_URL;
				addTab();
				webView.loadUrl(url);
			}
		});
		
		//跳转URL
		url = this.getIntent().getStringExtra("goUrl");
		// With no "goUrl" extra in the launching intent, the first tab opens the blank start page.
		if (url==null)
		{
			url = BLANK_URL;
		}	
		addTab();
		webView.loadUrl(url);
		
		// The same listener object serves every toolbar action, and its books cache lives as long
		// as the activity.
		toolbar.setOnClickListener(listener);
		waitBar = new ProgressDialog(this);
		navView.setClickListener(new NavView.OnClickListener()
		{
			@Override
			public void onClick(String url) 
			{
				DuimuActivity.this.url = url;
				webView.loadUrl(url);
			}
		});
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID",false);
		api.registerApp("YOUR_WECHAT_APP_ID");
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A relaunch carrying "goUrl" loads that address into the current tab instead of opening a
		// new one.
		url = intent.getStringExtra("goUrl");
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // When webView is null, the method returns true and the key is consumed with nothing done.
        if (webView != null)
        {
            // Back goes through these steps in order: stop a load in progress, step back in
            // history, return to the blank page and drop the history, and only on the blank page
            // itself ask whether to exit.
            if (keyCode == KeyEvent.KEYCODE_BACK) 
            {
                if (isLoading)
                {
                	webView.stopLoading();
                }
                else if (webView.canGoBack())
                {
                	webView.goBack();
                }
                else if(!url.equals(BLANK_URL))
                {
                	webView.loadUrl(BLANK_URL);
                	webView.clearHistory();
                }
                else
                {
                	AlertDialog exitDialog = new AlertDialog.Builder(
                			DuimuActivity.this).setTitle("确认退出飞库阅读").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									finish();
									
								}
							}).setNegativeButton("点错了", null).create();
                	exitDialog.show();
                }
            } 
            else 
            {
                ret = super.onKeyDown(keyCode, event);
            }
        }
        return ret;
    }

	/**
	 * Puts the bar into its loading state: spinner and stop button shown, icon, refresh and icon
	 * button hidden. It also normalises the address and stores it in url.
	 */
	private void onLoad(String url){

		if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("file://"))
		{
			url = "http://" + url;
		}
		this.url=url;
		editText.setText(url);
		loadBar.setVisibility(View.VISIBLE);
		btnStop.setVisibility(View.VISIBLE);
		iconView.setVisibility(View.GONE);
		iconView.setImageDrawable(null);
		btnRefresh.setVisibility(View.GONE);
		btnIco.setVisibility(View.GONE);
	}
	/**
	 * Runs when a page reaches 100% progress and on tab switches. It moves the bar to its idle
	 * state from whatever the current webView holds.
	 */
	private void onStopLoad()
    {
    	Drawable d = null;
    	// The favicon replaces the default icon background. With no favicon, iconView is cleared
    	// and btn_head_icon is shown.
    	if(webView.getFavicon() !=null)
        {
            d = new BitmapDrawable(webView.getFavicon());
            btnIco.setBackgroundDrawable(null);
        }
    	else
        {
    		btnIco.setBackgroundResource(R.drawable.btn_head_icon);
        }
    	iconView.setImageDrawable(d);
    	editText.setText(webView.getTitle());

        // When getUrl is null, the url field and the history are left as they were.
        if (webView.getUrl() != null)
        {
            url = webView.getUrl();
            if (webView.getUrl().equals(BLANK_URL))
            {
            	navView.setVisibility(View.VISIBLE);
            	editText.setText("");
                setTabName(getCurrentTabTag(),"新标签页");
                btnIco.setBackgroundResource(R.drawable.btn_head_icon);
                iconView.setImageDrawable(null);
            }
            else
            {
            	navView.setVisibility(View.GONE);
            	// Only real pages are recorded. The blank start page shows navView and names the
            	// tab instead.
            	insertHistory(url, webView.getTitle());
            }
        }
        
        loadBar.setVisibility(View.GONE);
		btnStop.setVisibility(View.GONE);
		iconView.setVisibility(View.VISIBLE);
		btnRefresh.setVisibility(View.VISIBLE);
		btnIco.setVisibility(View.VISIBLE);			
		//是否能前进返回
        if (!webView.canGoBack())
		{
			btnBack.setBackgroundResource(R.drawable.index_back_disable);
    	} 
		else 
		{
			btnBack.setBackgroundResource(R.drawable.btn_index_back);
			
		}
		if (!webView.canGoForward()) 
		{
			btnNext.setBackgroundResource(R.drawable.index_next_disable);
		} 
		else 
		{
			btnNext.setBackgroundResource(R.drawable.btn_index_next);
		}
		// The toolbar is hidden first and shown again only if the background recognition below
		// finds a known resource type, that is any non-zero value.
		hideToolbar();
		new Thread() 
		{
			public void run() 
			{
				 //如果是小说就显示
				if (ResourceRecognizer.getInstance().recogniseType(url) != 0)
				{
					handler.sendEmptyMessage(MESSAGE_SHOW_TOOLBAR);
				}
			}
		}.start();
    }
	/**
	 * Keeps one history row per url: a new address is inserted, and a repeat visit overwrites the
	 * title and time of the row that already exists.
	 */
	private void insertHistory(String url,String title){
		History history=null;
		long time=System.currentTimeMillis();
		history=historyOperation.queryByUrl(url);
		if (history== null)
		{
			history= new History();
			history.setName(title);
			history.setUrl(url);
			history.setCreateTime(time);
			historyOperation.insert(history);
		} 
		else 
		{
			history.setName(title);
			history.setCreateTime(time);
			historyOperation.update(history);
		}
	}
	/**
	 * Returning true lets the menu show. Its items are built in onPrepareOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)  
	{
		super.onConfigurationChanged(newConfig);
	}
	public void refreshShortCuts(Resources resource) 
	{

	}
	/**
	 * Dispatches clicks by view id for the buttons routed here.
	 */
	public void myClick(View v) {
		switch (v.getId()) {
		case R.id.btnfavlist:
			startActivity(new Intent(this, MyFavoriteActivity.class));
			break;
		case R.id.btnbooklist:
			startActivity(new Intent(this, BookListActivity.class));
			break;
		case R.id.btnMsg:
			UMFeedbackService.openUmengFeedbackSDK(this);
			break;
		case R.id.btnUser:
		{
			Intent login = new Intent(DuimuActivity.this, Login.class);
			this.startActivity(login);
			break;
		}
		case R.id.btnUserLogout:
		{
			// The login buttons are refreshed only when logout reports success.
			if (EventUtil.logout(this))
			{
				checkLogin();
			}
			break;
		}
		// Home drops the back stack before loading the blank page, so Back cannot return to
		// earlier pages.
		case R.id.btnhome:
		{
			webView.clearHistory();
			url=BLANK_URL;
			webView.loadUrl(url);
			break;
		}
		case R.id.btnnext:
			if(webView.canGoForward())
    		{
    			webView.goForward();
    		}
			break;
		case R.id.btnback:
		{
			if(webView.canGoBack())
			{
				webView.goBack();
			}
			break;
		}
		default:
			break;
		}
	}
	private void deleteHistory(){
		// 3600000*24 = 86,400,000 ms, one day, which still fits in an int. Rows are pruned against
		// a cutoff one day before now.
		long time=System.currentTimeMillis()-3600000*24;
		historyOperation.deleteByTime(time);
	}
	/**
	 * The authentication check runs off the UI thread. The result comes back as ISAUTH or NOTAUTH,
	 * and handler then swaps the login and logout buttons.
	 */
	private void checkLogin()
	{
		new Thread()
		{
			public void run()
			{
				if (User.getInstance().isAuthenticated())
				{
					handler.sendEmptyMessage(ISAUTH);
				}
				else
				{
					handler.sendEmptyMessage(NOTAUTH);
				}
			}
		}.start();
	}
    @Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    /**
     * Ends the whole process: the activity finishes, the reader database closes, the download
     * service stops, and System.exit(0) ends the process.
     */
    @Override
	public void finish() {
		super.finish();
		ReaderDBHelper.getReadInstance(this).close();
		Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
		stopService(intent);
		System.exit(0);
	}
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// The menu is cleared and rebuilt each time it opens, so the three items are never added
    	// twice.
    	if (menu != null)
        {
    		menu.clear();
        }
		menu.add("反馈").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item) 
			{
				UMFeedbackService.openUmengFeedbackSDK(DuimuActivity.this);
				// Returning false lets normal menu handling go on after the feedback screen opens.
				return false;
			}
		});
		menu.add("帮助").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				startActivity(new Intent(DuimuActivity.this, IntroActivity.class));
				return false;
			}
		});
		
		menu.add("退出").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
			
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {

				AlertDialog exitDialog = new AlertDialog.Builder(
						DuimuActivity.this).setTitle("确认退出飞库阅读").setPositiveButton(
						"确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								finish();
								
							}
						}).setNegativeButton("点错了", null).create();
				exitDialog.show();
				return false;
			}

		});
		return true;
    }
	
	@Override
	public View createTabContent(String tag) 
	{
		// The code treats webView after this call as the WebView of the tab being created.
		// Everything below configures that view.
		MyWebView tabView= (MyWebView) super.createTabContent(tag);
		webView.setBackgroundResource(android.R.color.white);
		final BookMarkObject bookMarks = new BookMarkObject();
		// Pages can call window.bookMarks. BookMarkObject answers only while the tab shows a file:
		// page.
		webView.addJavascriptInterface(bookMarks, "bookMarks");
		// Support for multiple windows sends window.open requests to onCreateWindow below.
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebViewClient(new WebViewClient() 
		{
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				// Returning true means the WebView does not load the address itself. The blank url
				// only stops loading here.
				if (url.equals(BLANK_URL))
				{
					webView.stopLoading();
				}
				else if(url.startsWith("bookmark://"))
				{
					try
					{
						int id = Integer.parseInt(url.substring("bookmark://".length()));
						BookMark bm = bookMarkOperation.queryById(id);
						if (bm != null)
						{
							Intent intent = new Intent(DuimuActivity.this,ReadActivity.class);
							intent.putExtra("bookmark", bm);
							DuimuActivity.this.startActivity(intent);
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					webView.stopLoading();
				}
				else
				{
					return super.shouldOverrideUrlLoading(view, url);
				}
				return true;
			}
			@Override
			public void onPageStarted(WebView view, final String url, Bitmap favicon) 
			{
				super.onPageStarted(view, url, favicon);
				// local is set for each page that starts, so a page loaded after a file: page
				// loses access to the bookmark and nav data.
				bookMarks.local = url.startsWith("file:");
				navView.setVisibility(View.GONE);
				hideToolbar();
				// The address is recorded at page start, before progress callbacks, so the toolbar
				// and refresh actions see the new page.
				DuimuActivity.this.url = url;
				new Thread() 
				{
					public void run() 
					{
						//如果是小说就显示
						if (ResourceRecognizer.getInstance().recogniseType(url) != 0)
						{
							handler.sendEmptyMessage(MESSAGE_SHOW_TOOLBAR);
						}
					}
				}.start();
			}

		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			
			@Override
			public void onReceivedTitle(WebView view, String title) 
			{
				// Each tab keeps its own tag, so a title that arrives late still renames the right
				// tab.
				DuimuActivity.this.setTabName(tag, title);
			}

			@Override
			public void onReceivedIcon(WebView view, Bitmap icon) 
			{
				
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) 
			{
				// Only the tab now shown may change the shared bar and isLoading. Background tabs'
				// progress is ignored.
				if (tag.equals(DuimuActivity.this.getTag()))
				{
					// At 100 the load counts as finished: the view scrolls to the top, the bar
					// goes idle, login is checked again and the first-run help may appear.
					if (newProgress >= 100)
					{
						DuimuActivity.this.scrollTo(0, 0);
						isLoading = false;
						DuimuActivity.this.onStopLoad();
						//登录检查
						checkLogin();
						
						Help.getInstance("first", DuimuActivity.this).show();
					}
					else
					{
						isLoading = true;
						// Here url is the activity field set in onPageStarted, not a parameter.
						DuimuActivity.this.onLoad(url);
					}
				}
			}

			@Override
			public boolean onCreateWindow(WebView view, boolean isDialog,
					boolean isUserGesture, Message resultMsg) 
			{
				// addTab makes a new tab, and the webView it leaves current is passed to the
				// transport, so the popup opens in that tab.
				addTab();
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
	            transport.setWebView(webView);
	            resultMsg.sendToTarget();
	            return true;
			}
		});
		return tabView;
	}
	@Override
	public void onTabChanged(String arg0) 
	{
		super.onTabChanged(arg0);
		// Switching tabs refreshes the bar, the buttons and the history from the newly shown tab's
		// WebView.
		onStopLoad();
	}
	private TextView editText;
	private ImageView iconView;
	private ProgressBar loadBar;
	private Button btnNext;
	private Button btnRefresh;
	private Button btnBack;
	private Button btnIco;
	private Button btnUser;
	private Button btnUserLogout;
	private Button btnStop;
	boolean down;
	
	
	/**
	 * The address of the current page. It is written by onLoad, onStopLoad, onPageStarted and the
	 * buttons, and read by the toolbar threads.
	 */
	private String url;

	private String html;
	private Boolean isLoaded;
	/**
	 * True while the shown tab is below 100% progress. The Back key stops the load instead of
	 * navigating.
	 */
	private boolean isLoading;
	private ProgressDialog waitBar;
	
	/**
	 * The message codes handler switches on. LOAD_FINISHED has no case of its own, but it still
	 * closes waitBar.
	 */
	private static final int LOAD_FINISHED = 0;
	private static final int BUTTON_GO_ID = 1;
	private static final int GO_URL = 2;
	private static final int ISAUTH = 3;
	private static final int NOTAUTH = 4;
	private static final int TOAST_SHOW = 5;
	private static final int NEED_LOGIN = 6;
	private static final int MESSAGE_SHOW_TOOLBAR = 7;
    private	ProgressDialog waitDlg;
    private Timer timer ;
    private HistoryOperation historyOperation;
    private BookMarkOperation bookMarkOperation;
    private IWXAPI api;
    private ToolBarView.OnClickListener listener = new ToolBarView.OnClickListener()
	{
		// parsed books, keyed by page url; the download threads share it
		private Map<String,Book> books = Collections.synchronizedMap(new HashMap<String, Book>());
		@Override
		public void onClickRead() 
		{
			// Type 1 pages are parsed into a Book and opened whole. Other types open the reader
			// with just the url.
			if (ResourceRecognizer.getInstance().recogniseType(url) == 1)
			{
				try
				{
					// This call runs on the UI thread and may fetch the page when it is not yet
					// cached.
					Book book = getBook();
					if (book != null && book.getName().length()>0)
					{
						Intent intent = new Intent(DuimuActivity.this,ReadActivity.class);
						intent.putExtra("book", book);
						DuimuActivity.this.startActivity(intent);
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else
			{
				Intent intent = new Intent(DuimuActivity.this,ReadActivity.class);
				intent.putExtra("url", url);
				DuimuActivity.this.startActivity(intent);
				webView.stopLoading();
			}
		}
		@Override
		public void onClickDownlist() 
		{
			// The dialog stays open until the worker sends any message, since handleMessage closes
			// it first.
			waitBar.setTitle("准备下载,请稍候");
			waitBar.show();
			new Thread(){
				public void run() 
				{
					Book book = getBook();
					if (book != null && book.getName().length()>0)
					{
						BookOperation bookOperation = new BookOperation(DuimuActivity.this);
						ChapterOperation chapterOperation = new ChapterOperation(DuimuActivity.this);
						// A book already stored under the same download url is not added again.
						// The user only sees a toast.
						com.solleto.pojo.Book localbook = bookOperation.queryByDownloadUrl(book.getUrl());
						Message msg = new Message();
						if(localbook==null)
						{
							
							// Each field is URL-encoded and added to the query of the favorite
							// request. The request registers the book on the server before
							// anything is saved locally.
							String name = URLEncoder.encode("book-> " +(book == null?"":book.getName()));
							String bookname = URLEncoder.encode(book == null?"":book.getName());
							String author = URLEncoder.encode(book==null?"":book.getAuthor());
							String image = URLEncoder.encode(book==null?"":book.getImage());
							String summary = URLEncoder.encode(book == null?"":book.getSum());
							String booktype = URLEncoder.encode(book == null?"":String.valueOf(book.getType()));
							String url = URLEncoder.encode(book.getUrl());
							String updatename="";
							String requesturl = "http://fav.reader.example/FullBookFavorite.php?action=add";
							requesturl = requesturl.concat("&name="+name);
							requesturl = requesturl.concat("&url="+url);
							requesturl = requesturl.concat("&bookname="+bookname);
							requesturl = requesturl.concat("&author="+author);
							requesturl = requesturl.concat("&image="+image);
							requesturl = requesturl.concat("&summary="+summary);
							requesturl = requesturl.concat("&updatename="+updatename);
							requesturl = requesturl.concat("&booktype="+booktype);
							// -1 asks for login and saves nothing. Any other result goes on and
							// stores the book.
							switch (FavoriteCloudClient.RequestFullBookFavorite(requesturl))
							{
								case -1:
								{
									msg.what = NEED_LOGIN;
									handler.sendMessage(msg);
									break;
								}
								default:
									//插入一本
									com.solleto.pojo.Book localbook2 = new com.solleto.pojo.Book(book);
									localbook2.setCreateTime(System.currentTimeMillis());
									localbook2.setId(bookOperation.insert(localbook2));
									// The cover is saved under the id returned by insert, so the
									// row is inserted first and then updated with the image path.
									localbook2.setImage(Download.saveCover(localbook2.getId(), book.getImage()));
									bookOperation.update(localbook2);
									//插入chapter
									
									ArrayList<Chapter> lists = new ArrayList<Chapter>();
									// Chapters parsed from the page are stored with the new book
									// id and loaded back into localbook2 before the download list
									// is made.
									if (book.getChapters().size()>0)
									{
										lists = Chapter.transform(book.getChapters());
										chapterOperation.bulkInsert(lists,localbook2.getId());
										localbook2.loadChapters(DuimuActivity.this);
									}
									//创建下载记录
									Download download = Download.createDownloadList(DuimuActivity.this.getApplicationContext(), localbook2);
									// With chapters parsed, listing goes on from the next list
									// page. With none, it starts from the list page itself.
									if (lists.size()>0)
									{
										download.setNextListUrl(book.getNextListUrl());
									}
									else
									{
										download.setNextListUrl(book.getListUrl());
									}
									// Unlike onClickDown, this action only sets up the catalog
									// record and starts no download service.
									download.init(DuimuActivity.this);
									msg.what = TOAST_SHOW;
									msg.obj = "目录已下载";
									handler.sendMessage(msg);
									break;										
							}
						
							
						}
						else
						{
							msg.what = TOAST_SHOW;
							msg.obj = "该书已下载";
							handler.sendMessage(msg);
						}
					}
					else
					{
						// no book here: any message closes the wait dialog
						handler.sendEmptyMessage(LOAD_FINISHED);
					}
				}
			}.start();
		}
		@Override
		public void onClickDown() 
		{
			waitBar.setTitle("准备下载,请稍候");
			waitBar.show();
			new Thread(){
				public void run() 
				{
					Book book = getBook();
					if (book != null && book.getName().length()>0)
					{
						BookOperation bookOperation = new BookOperation(DuimuActivity.this);
						ChapterOperation chapterOperation = new ChapterOperation(DuimuActivity.this);
						com.solleto.pojo.Book localbook = bookOperation.queryByDownloadUrl(book.getUrl());
						Message msg = new Message();
						if(localbook==null)
						{
							String name = URLEncoder.encode("book-> " +(book == null?"":book.getName()));
							String bookname = URLEncoder.encode(book == null?"":book.getName());
							String author = URLEncoder.encode(book==null?"":book.getAuthor());
							String image = URLEncoder.encode(book==null?"":book.getImage());
							String summary = URLEncoder.encode(book == null?"":book.getSum());
							String booktype = URLEncoder.encode(book == null?"":String.valueOf(book.getType()));
							String url = URLEncoder.encode(book.getUrl());
							String updatename="";
							String requesturl = "http://fav.reader.example/FullBookFavorite.php?action=add";
							requesturl = requesturl.concat("&name="+name);
							requesturl = requesturl.concat("&url="+url);
							requesturl = requesturl.concat("&bookname="+bookname);
							requesturl = requesturl.concat("&author="+author);
							requesturl = requesturl.concat("&image="+image);
							requesturl = requesturl.concat("&summary="+summary);
							requesturl = requesturl.concat("&updatename="+updatename);
							requesturl = requesturl.concat("&booktype="+booktype);
							switch (FavoriteCloudClient.RequestFullBookFavorite(requesturl))
							{
								case -1:
								{
									msg.what = NEED_LOGIN;
									handler.sendMessage(msg);
									break;
								}
								default:
									//插入一本
									com.solleto.pojo.Book localbook2 = new com.solleto.pojo.Book(book);
									localbook2.setCreateTime(System.currentTimeMillis());
									localbook2.setId(bookOperation.insert(localbook2));
									localbook2.setImage(Download.saveCover(localbook2.getId(), book.getImage()));
									bookOperation.update(localbook2);
									//插入chapter
									ArrayList<Chapter> lists = new ArrayList<Chapter>();
									if (book.getChapters().size()>0)
									{
										lists = Chapter.transform(book.getChapters());
										chapterOperation.bulkInsert(lists,localbook2.getId());
									}
									//创建下载记录
									Download download = Download.createDownload(DuimuActivity.this.getApplicationContext(), localbook2, lists);
									if (lists.size()>0)
									{
										download.setNextListUrl(book.getNextListUrl());
									}
									else
									{
										download.setNextListUrl(book.getListUrl());
									}
									download.init(DuimuActivity.this);
									Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
									intent.putExtra("download", download);
									startService(intent);
									msg.what = TOAST_SHOW;
									msg.obj = "已添加到列表";
									handler.sendMessage(msg);
									break;										
							}
							
						}
						else
						{
							msg.what = TOAST_SHOW;
							msg.obj = "该书已下载";
							handler.sendMessage(msg);
						}
					}
					else
					{
						// no book here: any message closes the wait dialog
						handler.sendEmptyMessage(LOAD_FINISHED);
					}
				}
			}.start();
		}
		@Override
		public void onClickAddFav() 
		{
			// The favorite request runs with no wait dialog shown.
			new Thread(){
				public void run() 
				{
			Book book = getBook();
			if (book != null && book.getName().length()>0)
			{
				String name = URLEncoder.encode("book-> " +(book == null?"":book.getName()));
				String bookname = URLEncoder.encode(book == null?"":book.getName());
				String author = URLEncoder.encode(book==null?"":book.getAuthor());
				String image = URLEncoder.encode(book==null?"":book.getImage());
				String summary = URLEncoder.encode(book == null?"":book.getSum());
				String booktype = URLEncoder.encode(book == null?"":String.valueOf(book.getType()));
				String url = URLEncoder.encode(book.getUrl());
				String updatename="";
				//插入服务器
				String requesturl = "http://fav.reader.example/FullBookFavorite.php?action=add";
				requesturl = requesturl.concat("&name="+name);
				requesturl = requesturl.concat("&url="+url);
				requesturl = requesturl.concat("&bookname="+bookname);
				requesturl = requesturl.concat("&author="+author);
				requesturl = requesturl.concat("&image="+image);
				requesturl = requesturl.concat("&summary="+summary);
				requesturl = requesturl.concat("&updatename="+updatename);
				requesturl = requesturl.concat("&booktype="+booktype);
				Message msg = new Message();
				msg.what = LOAD_FINISHED;
				// 1 gives a success toast, -1 a login prompt. Any other result sends no message.
				switch (FavoriteCloudClient.RequestFullBookFavorite(requesturl))
				{
					case 1:
					{
						msg.what = TOAST_SHOW;
						msg.obj = "成功收藏";
						handler.sendMessage(msg);
						break;
					}
					case -1:
					{
						msg.what = NEED_LOGIN;
						handler.sendMessage(msg);
						break;
					}
				}				

			} 		
				}
			}.start();
		}
		// Returns the book for the current url. It comes from the cache when possible, or from
		// fetching, recognising and loading the page.
		private Book getBook()
		{
			// the page on show when asked, though the tab may move on while it is fetched
			String url = DuimuActivity.this.url;
			Book book = books.get(url);
			if (book == null)
			{
				try
				{
					// Any failure, the cast included, is printed and leaves book null. Nothing is
					// cached, so the next call tries again.
					String page = HttpUtil.getString(url);
					BaseBook res = (BaseBook) ResourceRecognizer.getInstance().recognise(url, page);
					res.load();
					book = res.getBook();
					books.put(url, book);
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			return book;
		}
		// Closes the toolbar popup and restores the toolbar button's normal background.
		@Override
		public void onClickBack() 
		{
			if (toolbar.isShowing())
			{
				toolbar.dismiss();
				btnToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_toolbar));
			}
		}
	};
	private Handler handler;
	/**
	 * Called only through MESSAGE_SHOW_TOOLBAR on the UI thread. It reveals the button, not the
	 * popup, and may show the "menu" help.
	 */
	private void showToolbar()
	{
		btnToolbar.setVisibility(View.VISIBLE);
		btnToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_toolbar));
		Help.getInstance("menu",this).show();
	}
	/**
	 * Used at every page start and finish, so a new page never keeps the previous page's toolbar.
	 */
	private void hideToolbar()
	{
		if (toolbar.isShowing())
		{
			toolbar.dismiss();
		}
		btnToolbar.setVisibility(View.GONE);
	}

	/**
	 * Results come from screens opened for NavView's request codes. Editing reopens
	 * AddNavActivity, and its result returns to the first case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case NavView.REQUEST_ADD_NAV:
			if(resultCode==AddNavActivity.NAV_ADD_SUCCESS)
				navView.reload();
			break;
		case NavView.REQUEST_NAV_OP:
			switch(resultCode){
			case NavOpActivity.RESULT_DELETED:
				navView.reload();
				break;
			case NavOpActivity.RESULT_OPEN:
				url=data.getStringExtra("Url");
				webView.loadUrl(url);
				break;
			case NavOpActivity.RESULT_EDIT:
				Intent intent = new Intent(this,AddNavActivity.class);
				// A missing "NavId" extra is sent as 0.
				intent.putExtra("NavId", data.getIntExtra("NavId", 0));
				startActivityForResult(intent, NavView.REQUEST_ADD_NAV);
				break;
			}
			break;
			
		}
	}
	@Override
    public void onResume()
    {
        super.onResume();
        // Login state may have changed in Login or by logout, so the buttons are checked again
        // each time the activity resumes.
        checkLogin();
        navView.reloadHistory();
        MobclickAgent.onResume(this);
    }
	/**
	 * The JavaScript bridge registered as "bookMarks". Its methods return HTML fragments for the
	 * start page to insert.
	 */
	class BookMarkObject
	{
		/** Set for each page the tab starts: only the app's own (file:) pages get answers. */
		volatile boolean local;
		public String getBookMarkList() 
		{
			if (!local)
			{
				return "";
			}
			// Takes type 0 bookmarks and builds up to 20 list items. Bookmarks without a chapter
			// name are skipped and do not count toward the 20.
			ArrayList<BookMark> lists = bookMarkOperation.queryByType(0);
			int i=0;
			StringBuilder sb = new StringBuilder();
			for (BookMark bm : lists) 
			{
				if(bm.getChapterName() == null)
				{
					continue;
				}
				if(i >=20)
				{
					break;
				}
				i++;
				String bookName = bm.getBookName() == null ? "null" : bm.getBookName();
				sb.append("<li><a href=\"bookmark://").append(bm.getId()).append("\">").append(TextUtils.htmlEncode(bookName)).append(" ").append(TextUtils.htmlEncode(bm.getChapterName())).append("</a></li><li class=\"border\"></li>");
			}
			return sb.toString();
		}
		public String getNav()
		{
			if (!local)
			{
				return "";
			}
			// Builds the nav from the online "nav" config. It returns nothing on the "solleto"
			// channel or when the config is empty.
			if (SystemConfig.getMetaData(DuimuActivity.this,"UMENG_CHANNEL").equals("solleto"))
			{
				return "";
			}
			String config = MobclickAgent.getConfigParams(DuimuActivity.this, "nav");
			if (config != null && config.length() > 0)
			{
				// Entries are separated by "|||" and each is "title###link". For "A###x|||B###y",
				// two items each 50% wide are built.
				String[] navs = config.split("\\|\\|\\|");
				// Three or more entries make every item 33% wide, which gives three per row.
				int width = 50;
				if (navs.length > 2)
				{
					width = 33 ;
				}
				StringBuilder sb = new StringBuilder();
				sb.append("<li class=\"border\"></li>");
				for (int i=0; i<navs.length; i++) 
				{
					try
					{
						// Before items 3, 6, 9 and so on, a border and a clearing div start a new
						// row. Four entries therefore give one full row of three and one row with
						// the fourth.
						if (i % 3 ==0 && i != 0)
						{
							sb.append("<li class=\"border\"></li><div style=\"clear: both\"></div>");
						}
						// An entry that throws is printed, and the loop goes on to the next entry.
						String[] nav = navs[i].split("###");
						sb.append("<li style=\"width:" + width + "%;\"><a href=\"").append(nav[1]).append("\"><span>").append(nav[0]).append("</span><img src=\"solleto/next.png\" /></a></li>");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				sb.append("<li class=\"border\"></li><div style=\"clear: both\"></div>");
				return sb.toString();
			}
			return "";
		}
	}
}
