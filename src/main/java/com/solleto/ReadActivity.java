/*
 * Runs the book reader screen: it works out which book to open from the launching intent (a
 * serialized book, a bookmark or a page URL), builds a PageAdapter for it on a background thread
 * and hands it to a PageView. The PageView is created on the first window-focus change, once the
 * reading area has been measured. Worker threads touch the UI only through a main-thread Handler,
 * whose message codes 0 to 3 update the chapter counter, attach the adapter, show a toast or ask
 * the user to log in. A status line shows the clock, refreshed each minute, and the battery level
 * from broadcasts. The options menu is rebuilt every time it opens; local-library books get
 * bookmark and download items, and download broadcasts refresh pages or reload the chapter list
 * for such books.
 */
package com.solleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solleto.adapter.PageAdapter;
import com.solleto.download.DownloadService;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.parse.ParseRule;
import com.solleto.passport.Login;
import com.solleto.pojo.BookMark;
import com.solleto.pojo.Download;
import com.solleto.read.Book;
import com.solleto.read.Chapter;
import com.solleto.reader.Pager;
import com.solleto.resource.book.FormatBook;
import com.solleto.util.DisplayUtil;
import com.solleto.util.HttpUtil;
import com.solleto.util.Parser;
import com.solleto.util.TispToastFactory;
import com.solleto.view.PageView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.UMFeedbackService;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The loader thread fills book, chapter and adapter; menu handlers, download helpers and
 * DownloadReceiver read them afterwards, so most actions here expect loading to have finished.
 */
public class ReadActivity extends Activity {
	private PageView pv;
	private PageAdapter adapter;
	private Book book; // 当前书籍
	/**
	 * Set only by loadFormatBook or loadUnFormatBook; when it is non-null, the adapter opens at
	 * this chapter instead of at a bookmark or the default position.
	 */
	private Chapter chapter; // 当前章节
	/**
	 * Main-thread handler. what=0 redraws the chapter counter, 1 attaches the adapter to pv, 2
	 * shows msg.obj as a toast, 3 opens the login prompt.
	 */
	private Handler handler;
	private RelativeLayout readview;
	private TextView pages;
	private TextView title;
	private TextView times;

	/**
	 * The clock runnable and the battery receiver each rewrite the whole status line, so each
	 * keeps the other's last value here.
	 */
	private String currentTime;
	private String currentBattery;
	private Handler timeHandler;

	private BroadcastReceiver batteryReceiver;
	private DownloadReceiver downloadReceiver;

	private ProgressBar loadBar;
	/**
	 * Shown by the download and favourite menu items before their worker thread starts; every
	 * branch of those threads dismisses it.
	 */
	private ProgressDialog waitBar;

	/**
	 * Resolves the book and builds the adapter; it starts loadChapterList, which fills the
	 * adapter's chapter list separately.
	 */
	private Thread loadAdapter;
	private Thread loadChapterList;

	private Button btnDownload;
	private Button btnDownloadlist;
	/**
	 * Handed to pv through setStatusView; every action that starts a chapter download hides it
	 * again.
	 */
	private View downloadBar;

	/**
	 * The font dialog and its parts are built once in onCreate and reused each time the font menu
	 * item opens them.
	 */
	private ViewGroup gvChangeSize;
	private TextView tvFontSizeTemplate;
	private SeekBar sbChangeSize;
	private Dialog dlgChangeSize;

	/**
	 * True when the book's detail page has been loaded or is not needed. It is cleared when the
	 * book comes from an unformatted page, so loadBookPage fetches author, image and summary
	 * before a favourite or download request.
	 */
	private boolean isLoadBookPage = true;

	/**
	 * Re-posts itself each minute on timeHandler; onDestroy removes it.
	 */
	private Runnable checkTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display on for as long as this window is visible.
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 初始化
		setContentView(R.layout.read_layout);
		// Created here, but it is only added to readview, above the PageView, in
		// onWindowFocusChanged.
		loadBar = new ProgressBar(this);
		waitBar = new ProgressDialog(this);
		waitBar.setTitle("请稍等...");

		readview = (RelativeLayout) findViewById(R.id.readview);

		pages = (TextView) findViewById(R.id.pages);
		title = (TextView) findViewById(R.id.title);
		times = (TextView) findViewById(R.id.times);

		// Both start empty, so before the first battery broadcast arrives the line reads like
		// "10:05 | ".
		currentBattery = "";
		currentTime = "";
		timeHandler = new Handler();
		checkTime = new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Date curDate = new Date(System.currentTimeMillis());
				currentTime = formatter.format(curDate);
				times.setText(currentTime + " | " + currentBattery);
				// The next update comes 60 000 ms after this one rather than at a minute boundary.
				// Started at 10:00:45, the clock changes at 10:01:45, so it can lag the real
				// minute by up to a minute.
				timeHandler.postDelayed(this, 60 * 1000);
			}
		};
		// post runs the first update as soon as the main loop reaches it, so the time shows
		// without waiting a minute.
		timeHandler.post(checkTime);

		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
					// The raw "level" extra is shown with a percent sign, defaulting to 0 when
					// absent; the "scale" extra is not read.
					int current = intent.getIntExtra("level", 0);
					currentBattery = current + "%";
					times.setText(currentTime + " | " + currentBattery);
				}
			}
		};

		// Battery-changed is a sticky broadcast, so registering delivers the current level
		// straight away.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// 用于更新页数文字显示
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Shows the zero-based chapter order plus one over the chapter count: order 4
					// of 120 chapters reads "5/120".
					if (pages != null) {
						pages.setText(
								String.valueOf(adapter.getCurrentOrder() + 1) + "/" + adapter.getChapters().size());
						pages.invalidate();
					}
					break;
				case 1:
					// Sent by the loader thread once the adapter is built, because views may only
					// be changed on the main thread.
					if (pv != null)
						pv.setAdapter(adapter);
					break;
				case 2:
					TispToastFactory.getToast(ReadActivity.this, msg.obj.toString()).show();
					break;
				case 3:
					// Sent when addFav returns -1; the positive button opens the login screen.
					new AlertDialog.Builder(ReadActivity.this).setTitle("飞库阅读").setMessage("您需要登录才能下载")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton("注册·登录", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									Intent login = new Intent(ReadActivity.this, Login.class);
									startActivity(login);
								}
							}).setNegativeButton(android.R.string.no, null).show();
					break;
				}
			}
		};

		downloadReceiver = new DownloadReceiver();
		IntentFilter downloadIntentFilter = new IntentFilter();
		downloadIntentFilter.addAction(DownloadService.DOWNLOAD_UPDATESTATUS);
		// From Android 13 on, the receiver is registered as not exported, so broadcasts from other
		// apps don't reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(downloadReceiver, downloadIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(downloadReceiver, downloadIntentFilter);
		}

		// table章节下载控制栏
		downloadBar = findViewById(R.id.downloadbar);
		// Stays hidden until pv, which holds a reference to it, shows it.
		downloadBar.setVisibility(View.GONE);
		btnDownload = (Button) findViewById(R.id.download);
		btnDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadBar.setVisibility(View.GONE);
				// Puts the page view into its loading state; DownloadReceiver clears it when the
				// broadcast for the current chapter arrives.
				pv.setLoading(true);
				Download download = new Download();
				// The casts assume the open book and its chapters are local-library objects.
				download.setBook((com.solleto.pojo.Book) book);
				ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
				cs.add((com.solleto.pojo.Chapter) adapter.getCurrentChapter());
				download.setChapters(cs);
				download.setTotalSize(1);
				Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
				intent.putExtra("download", download);
				startService(intent);
			}
		});
		btnDownloadlist = (Button) findViewById(R.id.downloadlist);
		btnDownloadlist.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadBar.setVisibility(View.GONE);
				pv.setLoading(true);
				Download download = new Download();
				download.setBook((com.solleto.pojo.Book) book);
				ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
				// shouldDown turns true at the current chapter and stays true, so the current and
				// every later chapter are queued. With 10 chapters and the current one at index 3,
				// chapters 3 to 9 are sent and the total size is 7. If no chapter equals the
				// current one, the list and the total size are both 0.
				boolean shouldDown = false;
				for (Chapter c : adapter.getChapters()) {
					if (c.equals(adapter.getCurrentChapter())) {
						shouldDown = true;
					}
					if (shouldDown)
						cs.add((com.solleto.pojo.Chapter) c);
				}
				download.setChapters(cs);
				download.setTotalSize(cs.size());
				Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
				intent.putExtra("download", download);
				startService(intent);
			}
		});

		// 初始化修改字体大小功能
		gvChangeSize = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.read_fontsize_layout, null);
		tvFontSizeTemplate = (TextView) gvChangeSize.findViewById(R.id.template);
		sbChangeSize = (SeekBar) gvChangeSize.findViewById(R.id.changesize);
		sbChangeSize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is an offset from 20 dip: progress 0 previews 20 dip and progress 10
				// previews 30 dip, each converted to pixels.
				tvFontSizeTemplate.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
						DisplayUtil.dip2px(ReadActivity.this, progress + 20));
			}
		});
		dlgChangeSize = new AlertDialog.Builder(this).setTitle("设置字体").setView(gvChangeSize)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the confirm button applies the size to the page view; moving the
						// slider changes the preview text alone.
						pv.setFont(DisplayUtil.dip2px(ReadActivity.this, sbChangeSize.getProgress() + 20));
					}
				}).setNegativeButton("取消", null).create();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs once, on the first focus change. By then readview has been measured, whereas its
		// width and height are still zero during onCreate.
		if (pv == null) {
			// 初始化PageView
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			pv = new PageView(this, readview.getWidth(), readview.getHeight());
			pv.setStatusView(pages, title, downloadBar);
			readview.addView(pv, lp);

			// 初始化loadBar
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			readview.addView(loadBar, lp);
			// Added after pv, so RelativeLayout draws it on top of the page view.
			pv.setLoadBar(loadBar);

			// Resolution order: the serialized "book" extra; then a bookmark, looked up first in
			// the local library and then loaded from the web; then a "url" extra parsed by its
			// page; and finally an empty Book.
			loadAdapter = new Thread() {
				@Override
				public void run() {
					book = (Book) getIntent().getSerializableExtra("book");
					// 处理Bookmark参数
					if (book == null) {
						BookMark bookMark = (BookMark) getIntent().getSerializableExtra("bookmark");
						if (bookMark != null) {
							// 先在本地书库里查，有则显示本地的
							BookOperation bookOperation = new BookOperation(ReadActivity.this);
							// A hit returns a local-library book, which later enables the bookmark
							// and download menu items and the download receiver.
							book = bookOperation.queryByDownloadUrl(bookMark.getBookUrl());

							// 如果没有再从网页加载
							if (book == null) {
								// Formatted books are loaded with the bookmark's chapter URL so
								// that chapter is selected. Other books are loaded from the
								// chapter URL with an empty page, and the detail page is marked as
								// still needed.
								if (bookMark.getBookType() == Book.TYPE_FORMAT) {
									loadFormatBook(bookMark.getBookUrl(), bookMark.getChapterUrl());
								} else {
									isLoadBookPage = false;
									loadUnFormatBook(bookMark.getChapterUrl(), "");
								}
							}
						}
					}
					// 处理Url参数
					if (book == null) {
						String url = getIntent().getStringExtra("url");
						if (url != null && url.length() > 0) {
							// URLs without a parse rule are ignored, which leaves book null and
							// ends in the empty-book fallback.
							ParseRule parseRule = ParseRule.getParseRule(url);
							if (parseRule != null) {
								try {
									String page = HttpUtil.getString(url);
									Parser parser = new Parser(page);
									// The page is searched for link elements of type resource/book
									// and resource/chapter, and the first href of each is used.
									// With a book link the formatted loader runs; without one, the
									// fetched HTML is passed on so the page is not downloaded
									// twice.
									String[] bookUrl = parser.eval("link[type=\"resource/book\"]/@href");
									String[] chapterUrl = parser.eval("link[type=\"resource/chapter\"]/@href");
									parser.dispose();
									if (bookUrl.length > 0) {
										String chapter = "";
										if (chapterUrl.length > 0) {
											chapter = chapterUrl[0];
										}
										loadFormatBook(bookUrl[0], chapter);
									} else {
										isLoadBookPage = false;
										loadUnFormatBook(url, page);
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Any failure while fetching or parsing posts a toast and
									// falls through to the empty-book fallback.
									handler.obtainMessage(2, "加载失败").sendToTarget();
								}
							}
						}
					}

					// 处理飞库书籍
					if (book == null) {
						// The fallback keeps book non-null for setReadTime and for the menu code
						// that reads it.
						book = new Book();
					}
					book.setReadTime(ReadActivity.this, System.currentTimeMillis());
					// The constructor is chosen by what was resolved: a known chapter wins;
					// otherwise the bookmark extra positions the reader; otherwise the adapter
					// starts at its default position.
					if (chapter != null) {
						adapter = new PageAdapter(getApplicationContext(), book, chapter, readview.getWidth(),
								readview.getHeight());
					} else {
						if (getIntent().getSerializableExtra("bookmark") != null)
							adapter = new PageAdapter(getApplicationContext(), book,
									(BookMark) getIntent().getSerializableExtra("bookmark"), readview.getWidth(),
									readview.getHeight());
						else
							adapter = new PageAdapter(getApplicationContext(), book, readview.getWidth(),
									readview.getHeight());
					}

					// The chapter list loads on its own thread with the main-thread handler, so
					// the adapter is attached by message 1 without waiting for the list.
					loadChapterList = new Thread() {
						@Override
						public void run() {
							adapter.loadList(handler);
						}
					};
					loadChapterList.start();
					handler.sendEmptyMessage(1);
				}
			};

			loadAdapter.start();
		}
	}

	private PageAdapter getAdapter() {
		return null;
	}

	private void AsyncLoadList() {
	}

	/**
	 * Builds the book from a formatted resource. Every chapter is compared with chapterUrl
	 * ignoring case and the loop never breaks, so the last match wins; an empty chapterUrl leaves
	 * chapter unchanged.
	 */
	private void loadFormatBook(String bookUrl, String chapterUrl) {
		FormatBook bookBuilder = new FormatBook(bookUrl);
		bookBuilder.load();
		book = bookBuilder.getBook();
		if (book != null && chapterUrl.length() > 0) {
			for (Chapter c : book.getChapters()) {
				if (c.getUrl().equalsIgnoreCase(chapterUrl)) {
					chapter = c;
				}
			}
		}
	}

	/**
	 * page is either an empty string (bookmark path) or HTML already fetched from url (URL path);
	 * the builder supplies both the book and its current chapter.
	 */
	private void loadUnFormatBook(String url, String page) {
		com.solleto.resource.book.Book bookBuilder = new com.solleto.resource.book.Book(url);
		bookBuilder.setBookPage(page);
		bookBuilder.load();
		book = bookBuilder.getBook();
		chapter = bookBuilder.getChapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Clearing and rebuilding on every open lets the items follow the book type and the preload
	 * state at that moment; while pv is loading, the menu stays empty.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null)
			menu.clear();
		if (pv.isLoading()) {
			return true;
		}

		menu.add("目录").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				ArrayList<Chapter> chapters = adapter.getChapters();
				String[] titles = new String[chapters.size()];
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				// Chapter names are copied into SimpleAdapter rows while holding the chapter
				// list's monitor.
				synchronized (chapters) {
					for (Chapter c : chapters) {
						Map<String, Object> dataitem = new HashMap<String, Object>();
						dataitem.put("title", c.getChapterName());
						data.add(dataitem);
					}
				}
				// The current chapter order is both highlighted and scrolled to in the dialog
				// list.
				final int s = adapter.getCurrentOrder();
				ListView lv = new ListView(ReadActivity.this);
				lv.setBackgroundColor(Color.GREEN);
				final AlertDialog dialog = new AlertDialog.Builder(ReadActivity.this).setView(lv).setTitle("选择章节")
						.create();
				SimpleAdapter sadapter = new SimpleAdapter(ReadActivity.this, data, R.layout.chapterlist_item,
						new String[] { "title" }, new int[] { R.id.name }) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						// Rows are recycled, so both branches set a background; otherwise a reused
						// row could keep the green highlight.
						if (position == s) {
							view.setBackgroundColor(Color.GREEN);
						} else {
							view.setBackgroundResource(R.drawable.chapterlist_item);
						}
						return view;
					}
				};
				lv.setAdapter(sadapter);
				lv.setSelection(s);
				lv.setFastScrollEnabled(true);
				lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						try {
							// Rows were built in chapter-list order, so a row's position equals
							// the chapter order.
							pv.goChapter(position);
						} catch (Exception e) {
							TispToastFactory.getToast(ReadActivity.this, "翻页失败").show();
						}
						dialog.dismiss();
					}

				});
				dialog.show();
				// Returning false leaves the click unconsumed, so normal menu handling still runs.
				return false;
			}
		});

		// A com.solleto.pojo.Book is a book kept in the local library and gets bookmark and download
		// items. Any other book gets pre-reading, download and favourite items.
		if (book instanceof com.solleto.pojo.Book) {
			menu.add("加书签").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// A bookmark stores font size, chapter order and page, with a summary made of
					// the chapter name and "第N页". The success toast appears only when addBookMark
					// returns 0.
					int font = adapter.getFont();
					int chapterOrder = adapter.getCurrentOrder();
					int page = adapter.getCurrentPage();
					String summary = adapter.getCurrentChapter().getChapterName() + ",第" + page + "页";
					int f = book.addBookMark(getApplicationContext(), font, chapterOrder, page, summary);
					if (f == 0) {
						TispToastFactory.getToast(ReadActivity.this, "成功添加书签").show();
					}
					return false;
				}
			});

			menu.add("书签").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					final ArrayList<BookMark> list = book.getBookMarks(getApplicationContext());
					// Bookmarks past the current chapter list are left out, so that a list
					// position names the same bookmark as its item.
					for (int j = list.size() - 1; j >= 0; j--) {
						if (book.getChapters().size() <= list.get(j).getChapterOrder())
							list.remove(j);
					}
					// Summaries become the dialog items, and the first one starts checked.
					String[] items = new String[list.size()];
					int i = 0;
					for (BookMark b : list) {
						items[i++] = b.getSummary();
					}
					if (items.length == 0) {
						TispToastFactory.getToast(ReadActivity.this, "这本书没有书签").show();
					} else {
						AlertDialog ad = new AlertDialog.Builder(ReadActivity.this)
								.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// which indexes the filtered list, matching the item order
										// built above.
										BookMark mark = list.get(which);
										int font = mark.getFontSize();
										int chapterOrder = mark.getChapterOrder();
										int page = mark.getPage();
										try {
											// The bookmarked font size is passed along so the page
											// is found under the same layout it was saved with.
											pv.goChapter(chapterOrder, page, font);
										} catch (Exception e) {
											TispToastFactory.getToast(ReadActivity.this, "翻页失败").show();
										}
										dialog.dismiss();
									}
								}).setTitle("选择书签").create();
						ad.show();
					}
					return false;
				}
			});

			// Re-queues only the current chapter, as the bar's download button does.
			menu.add("重新下载").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					downloadBar.setVisibility(View.GONE);
					pv.setLoading(true);
					Download download = new Download();
					download.setBook((com.solleto.pojo.Book) book);
					ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
					cs.add((com.solleto.pojo.Chapter) adapter.getCurrentChapter());
					download.setChapters(cs);
					download.setTotalSize(1);
					Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
					intent.putExtra("download", download);
					startService(intent);
					return false;
				}
			});

			menu.add("下载后续章节").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					downloadBar.setVisibility(View.GONE);
					pv.setLoading(true);
					Download download = new Download();
					download.setBook((com.solleto.pojo.Book) book);
					ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
					boolean shouldDown = false;
					for (Chapter c : adapter.getChapters()) {
						if (c.equals(adapter.getCurrentChapter())) {
							shouldDown = true;
						}
						if (shouldDown)
							cs.add((com.solleto.pojo.Chapter) c);
					}
					download.setChapters(cs);
					download.setTotalSize(cs.size());
					Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
					intent.putExtra("download", download);
					startService(intent);
					return false;
				}
			});
		} else {
			// The label reflects adapter.preLoading() when the menu was prepared; the next open
			// rebuilds it with the new state.
			if (adapter.preLoading()) {
				menu.add("关闭预读").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						adapter.stopPreLoad();
						return false;
					}
				});
			} else {
				menu.add("开启预读").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						adapter.startPreLoad();
						return false;
					}
				});
			}

			menu.add("下载").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The worker thread fetches missing book details, then requests a favourite.
					// -1 asks the user to log in; any other result goes on to download(), whose 0
					// and 1 become toasts while -1 just closes the wait dialog.
					waitBar.show();
					new Thread() {
						@Override
						public void run() {
							// 加载书籍详细信息
							if (!isLoadBookPage)
								loadBookPage();

							Message msg;
							// addFav returns 0 when the book has no name; download() then returns
							// -1 and the dialog closes without a message.
							switch (addFav()) {
							case -1:
								waitBar.dismiss();
								msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
								break;
							default:
								switch (download()) {
								case 0:
									waitBar.dismiss();
									msg = new Message();
									msg.what = 2;
									msg.obj = "该书已下载";
									handler.sendMessage(msg);
									break;
								case 1:
									waitBar.dismiss();
									msg = new Message();
									msg.what = 2;
									msg.obj = "已添加到列表";
									handler.sendMessage(msg);
									break;
								default:
									waitBar.dismiss();
									break;

								}
								break;
							}
						}
					}.start();
					return false;
				}
			});

			// Same chain as the download item, but it only saves the book and its chapter list
			// through downloadChapterList.
			menu.add("下载目录").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					waitBar.show();
					new Thread() {
						@Override
						public void run() {
							// 加载书籍详细信息
							if (!isLoadBookPage)
								loadBookPage();

							Message msg;
							switch (addFav()) {
							case -1:
								waitBar.dismiss();
								msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
								break;
							default:
								switch (downloadChapterList()) {
								case 0:
									waitBar.dismiss();
									msg = new Message();
									msg.what = 2;
									msg.obj = "该书已下载";
									handler.sendMessage(msg);
									break;
								case 1:
									waitBar.dismiss();
									msg = new Message();
									msg.what = 2;
									msg.obj = "目录下载成功";
									handler.sendMessage(msg);
									break;
								default:
									waitBar.dismiss();
									break;

								}
								break;
							}
						}
					}.start();
					return false;

				}
			});

			menu.add("收藏").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					waitBar.show();
					new Thread() {
						@Override
						public void run() {
							// 加载书籍详细信息
							if (!isLoadBookPage)
								loadBookPage();

							Message msg;
							// Only a result of 1 shows the success toast; other results besides -1
							// just close the wait dialog.
							switch (addFav()) {
							case -1:
								waitBar.dismiss();
								msg = new Message();
								msg.what = 3;
								handler.sendMessage(msg);
								break;
							case 1:
								waitBar.dismiss();
								msg = new Message();
								msg.what = 2;
								msg.obj = "成功收藏";
								handler.sendMessage(msg);
								break;
							default:
								waitBar.dismiss();
								break;
							}
						}
					}.start();

					return false;
				}
			});
		}
		menu.add("字体").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The inverse of the +20 dip offset: a 30 dip font, in pixels, sets progress 10,
				// and the preview starts at the current font.
				tvFontSizeTemplate.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, adapter.getFont());
				sbChangeSize.setProgress(DisplayUtil.px2dip(ReadActivity.this, adapter.getFont()) - 20);
				dlgChangeSize.show();
				return false;
			}
		});

		menu.add("风格").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Styles 1 and 2 map to list indices 0 and 1, hence the -1 when reading and the +1
				// when writing.
				String[] items = new String[] { "白天", "晚上" };
				AlertDialog ad = new AlertDialog.Builder(ReadActivity.this).setTitle("选择阅读风格")
						.setSingleChoiceItems(items, pv.getStyle() - 1, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								pv.setStyle(which + 1, true);
								dialog.dismiss();
							}
						}).create();
				ad.show();
				return false;
			}
		});

		// Unformatted books can reopen the current chapter's web page; CLEAR_TOP with SINGLE_TOP
		// reuses an existing instance of that activity in the task instead of stacking a new one.
		if (book.getType() == Book.TYPE_UNFORMAT) {
			menu.add("源网页").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(ReadActivity.this, DuimuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("goUrl", adapter.getCurrentChapter().getUrl());
					startActivity(intent);
					return false;
				}
			});
		}
		menu.add("反馈").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				UMFeedbackService.openUmengFeedbackSDK(ReadActivity.this);
				return false;
			}
		});

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics agent can time the session on this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Releases the page view, stops the clock, unregisters both receivers registered in
		// onCreate and stops any preloading.
		super.onDestroy();
		if (pv != null) {
			pv.onDestroy();
			pv = null;
		}

		timeHandler.removeCallbacks(checkTime);
		unregisterReceiver(batteryReceiver);
		unregisterReceiver(downloadReceiver);
		if (adapter != null)
			adapter.stopPreLoad();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Runs only while the detail page is still needed and the book has a book URL. It copies
	 * author, image and summary onto the current book and sets the flag so later menu actions skip
	 * the fetch; with no book URL the flag stays false.
	 */
	private void loadBookPage() {
		if (!isLoadBookPage && book != null && book.getBookUrl() != null && book.getBookUrl().length() > 0) {
			com.solleto.resource.book.Book bookBuilder = new com.solleto.resource.book.Book(book.getBookUrl());
			bookBuilder.load();
			Book tempbook = bookBuilder.getBook();
			book.setAuthor(tempbook.getAuthor());
			book.setImage(tempbook.getImage());
			book.setSum(tempbook.getSum());
			isLoadBookPage = true;
		}
	}

	/**
	 * Builds a GET request whose fields are each URL-encoded, with the name prefixed by "book-> "
	 * and updatename always empty, and returns the cloud client's result code. A book without a
	 * name returns 0 and sends nothing.
	 */
	private int addFav() {
		if (book != null && book.getName().length() > 0) {
			String name = "book-> " + (book == null ? "" : book.getName());
			name = URLEncoder.encode(name);

			String bookname = book == null ? "" : book.getName();
			bookname = URLEncoder.encode(bookname);

			String author = book == null ? "" : book.getAuthor();
			author = URLEncoder.encode(author);

			String image = book == null ? "" : book.getImage();
			image = URLEncoder.encode(image);

			String summary = book == null ? "" : book.getSum();
			summary = URLEncoder.encode(summary);

			String booktype = book == null ? "" : String.valueOf(book.getType());
			booktype = URLEncoder.encode(booktype);

			String bookurl = book.getUrl();
			bookurl = URLEncoder.encode(bookurl);

			String updatename = "";

			String requesturl = "http://favorites.example/FullBookFavorite.php?action=add";
			requesturl += "&name=" + name;
			requesturl += "&url=" + bookurl;
			requesturl += "&bookname=" + bookname;
			requesturl += "&author=" + author;
			requesturl += "&image=" + image;
			requesturl += "&summary=" + summary;
			requesturl += "&updatename=" + updatename;
			requesturl += "&booktype=" + booktype;

			return FavoriteCloudClient.RequestFullBookFavorite(requesturl);
		} else
			return 0;
	}

	/*
	 * 返回情况：0：已存在； 1：成功保存目录； -1：没有书籍信息
	 */
	private int downloadChapterList() {
		// 保证列表下载完成后才开始下载
		if (adapter != null) {
			// Polls every 10 ms until the adapter finishes loading its list, so the saved chapter
			// list is complete. It blocks, and is only called from the menu's worker threads.
			while (adapter.isLoadingList) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (book != null && book.getName().length() > 0) {
			BookOperation bookOperation = new BookOperation(ReadActivity.this);
			ChapterOperation chapterOperation = new ChapterOperation(ReadActivity.this);
			// The local library is keyed by the book URL; if the book is already stored, nothing
			// is written and 0 is returned.
			com.solleto.pojo.Book cachebook = bookOperation.queryByDownloadUrl(book.getUrl());
			if (cachebook == null) {
				// 保存书籍数据
				cachebook = new com.solleto.pojo.Book(book);
				cachebook.setCreateTime(System.currentTimeMillis());
				// The id returned by insert is needed first because the cover is saved under it;
				// the second write stores the cover path.
				cachebook.setId(bookOperation.insert(cachebook));

				// 下载封面
				String coverPath = Download.saveCover(cachebook.getId(), book.getImage());
				cachebook.setImage(coverPath);
				bookOperation.update(cachebook);

				// 保存章节数据
				if (book.getChapters().size() > 0) {
					// Reader chapters are turned into library chapters and bulk-inserted under the
					// new book id; an empty list inserts nothing.
					ArrayList<com.solleto.pojo.Chapter> chapters = com.solleto.pojo.Chapter.transform(book.getChapters());
					chapterOperation.bulkInsert(chapters, cachebook.getId());
				}
				return 1;
			} else {
				return 0;
			}
		} else
			return -1;
	}

	/*
	 * 返回情况：0：已存在； 1：成功加入下载； -1：没有书籍信息
	 */
	private int download() {
		// 保证列表下载完成后才开始下载
		if (adapter != null) {
			while (adapter.isLoadingList) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		if (book != null && book.getName().length() > 0) {
			BookOperation bookOperation = new BookOperation(ReadActivity.this);
			ChapterOperation chapterOperation = new ChapterOperation(ReadActivity.this);
			com.solleto.pojo.Book cachebook = bookOperation.queryByDownloadUrl(book.getUrl());
			if (cachebook == null) {
				// 保存书籍数据
				cachebook = new com.solleto.pojo.Book(book);
				cachebook.setCreateTime(System.currentTimeMillis());
				cachebook.setId(bookOperation.insert(cachebook));

				// 下载封面
				String coverPath = Download.saveCover(cachebook.getId(), book.getImage());
				cachebook.setImage(coverPath);
				bookOperation.update(cachebook);

				// 保存章节数据
				ArrayList<com.solleto.pojo.Chapter> onDownloadchapters = new ArrayList<com.solleto.pojo.Chapter>();
				if (book.getChapters().size() > 0) {
					onDownloadchapters = com.solleto.pojo.Chapter.transform(book.getChapters());
					chapterOperation.bulkInsert(onDownloadchapters, cachebook.getId());
				}

				// After the same save steps as downloadChapterList, a download job is queued. If
				// chapters were saved it continues from the next list URL; if none were, it starts
				// from the list URL.
				Download download = Download.createDownload(getApplicationContext(), cachebook, onDownloadchapters);
				if (onDownloadchapters.size() > 0)
					download.setNextListUrl(book.getNextListUrl());
				else
					download.setNextListUrl(book.getListUrl());
				Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
				intent.putExtra("download", download);
				startService(intent);
				return 1;
			} else {
				return 0;
			}
		} else
			return -1;
	}

	/**
	 * Acts only on local-library books. The id extra reads "book_chapter": "12_345" means book 12,
	 * chapter 345. A "book" message for the current chapter ends pv's loading state and redraws
	 * it; for another chapter it copies the path, key, type and downloaded flag onto the matching
	 * list entry. A finished "list" message reloads the chapters and builds a new adapter.
	 */
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (adapter != null && book != null && book instanceof com.solleto.pojo.Book) {
				String type = intent.getStringExtra("type");
				if ("book".equals(type) || "list".equals(type)) {
					String downloadId = intent.getStringExtra("id");
					if (downloadId == null)
						return;
					int id = Integer.parseInt(downloadId.split("_")[0]);
					if (((com.solleto.pojo.Book) book).getId() == id) {
						int totalsize = intent.getIntExtra("totalsize", 0);
						int downloadedsize = intent.getIntExtra("downloadedsize", 0);
						if (type.equals("book")) {
							int chapterid = Integer.parseInt(downloadId.split("_")[1]);
							if (adapter.getCurrentChapter() != null) {
								if (((com.solleto.pojo.Chapter) adapter.getCurrentChapter()).getChapterId() == chapterid) {
									pv.setLoading(false);
									pv.refresh();
								} else {
									for (Chapter chapter : adapter.getChapters()) {
										if (((com.solleto.pojo.Chapter) chapter).getChapterId() == chapterid) {
											((com.solleto.pojo.Chapter) chapter)
													.setPath(intent.getStringExtra("chapter_path"));
											((com.solleto.pojo.Chapter) chapter)
													.setCKey(Integer.parseInt(intent.getStringExtra("chapter_ckey")));
											((com.solleto.pojo.Chapter) chapter)
													.setType(Integer.parseInt(intent.getStringExtra("chapter_type")));
											((com.solleto.pojo.Chapter) chapter).setDownloaded(
													Boolean.parseBoolean(intent.getStringExtra("chapter_downloaded")));
											break;
										}
									}
								}
							}
						} else {
							// Both counts default to 0, so a list message without them counts as
							// finished and triggers the reload.
							if (downloadedsize >= totalsize) {
								book.loadChapters(ReadActivity.this);
								adapter = new PageAdapter(getApplicationContext(), book, readview.getWidth(),
										readview.getHeight());
								pv.setAdapter(adapter);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Removes every Button child of readview, stepping i back because removal shifts the later
	 * children down. It then adds a 100 by 50 dip button for each spec, placed by top and left
	 * margins taken from the spec's x and y.
	 */
	public void drawButton(List<Pager.ButtonSpec> specs) {
		for (int i = 0; i < readview.getChildCount(); i++) {
			View child = readview.getChildAt(i);
			if (child instanceof Button) {
				readview.removeView(child);
				i--;
			}
		}
		for (Pager.ButtonSpec spec : specs) {
			Button btn = getButton(spec.buttonType);
			RelativeLayout.LayoutParams btnLp = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(this, 100),
					DisplayUtil.dip2px(this, 50));
			btnLp.setMargins((int) spec.x, (int) spec.y, 0, 0);
			readview.addView(btn, btnLp);
		}
	}

	/**
	 * Type 1 re-downloads the current chapter, type 2 opens its source page, and any other value
	 * opens feedback.
	 */
	private Button getButton(int buttonType) {
		switch (buttonType) {
		case 1:
			Button btn = new Button(this);
			btn.setText("重新下载");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					downloadBar.setVisibility(View.GONE);
					pv.setLoading(true);
					Download download = new Download();
					download.setBook((com.solleto.pojo.Book) book);
					ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
					cs.add((com.solleto.pojo.Chapter) adapter.getCurrentChapter());
					download.setChapters(cs);
					download.setTotalSize(1);
					Intent intent = new Intent(DownloadService.STARTDOWNLOAD);
					intent.putExtra("download", download);
					startService(intent);
				}
			});
			return btn;
		case 2:
			btn = new Button(this);
			btn.setText("查看源页面");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ReadActivity.this, DuimuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("goUrl", adapter.getCurrentChapter().getUrl());
					startActivity(intent);
				}
			});
			return btn;
		default:
			btn = new Button(this);
			btn.setText("反馈");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					UMFeedbackService.openUmengFeedbackSDK(ReadActivity.this);
				}
			});
			return btn;
		}
	}
}
