/*
 * Shows the user's books in a list loaded through BookOperation, and keeps it current from
 * download progress broadcasts, a five-minute background update check and a long-press menu that
 * deletes, renames, updates, redownloads, shares or manages bookmarks. Network and storage work
 * runs on plain threads or the Timer thread, which post MESSAGE_REFRESH_LIST to handler so that
 * adapter changes and waitBar dismissal happen on the UI thread. The ShareService singleton is
 * started and stopped from the share button and reports its state to mServiceHandler, which sets
 * the button icon and opens AcceptShareActivity on a connection. onCreate builds the adapter,
 * handler and waitBar that the threads and receiver rely on; finish unregisters the receiver and
 * stops accepting shares, and onDestroy cancels the timer.
 */
package com.solleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.solleto.adapter.BookListAdapter;
import com.solleto.config.SystemConfig;
import com.solleto.download.DownloadService;
import com.solleto.help.Help;
import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.BookMark;
import com.solleto.pojo.ReDownload;
import com.solleto.pojo.UpdateDownload;
import com.solleto.transport.BlueToothService;
import com.solleto.transport.ShareService;
import com.solleto.util.FileUtil;
import com.solleto.util.HttpUtil;
import com.solleto.util.TispToastFactory;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself takes long presses on list rows; it is registered as that listener in
 * onCreate.
 */
public class BookListActivity extends Activity implements AdapterView.OnItemLongClickListener{
	
	private ListView lv;
	private BookOperation bookOperation;
	private BookListAdapter adapter;
	private DownloadReceiver downloadReceiver;
	private UpdateTask updateTask;
	private Timer timer;
	
	private Handler handler;
	private static final int MESSAGE_REFRESH_LIST=0;
	private static final int SHOW_TISP=1;
	/**
	 * Shown before a delete, update or redownload thread starts, and closed by the next
	 * MESSAGE_REFRESH_LIST the handler receives.
	 */
	private ProgressDialog waitBar;
	
	private Button ok,cancel;
	private AlertDialog modifyDialog;
	private EditText bookname;
	/**
	 * The book being renamed; it is set before modifyDialog is shown, and the dialog's confirm
	 * button writes the new name into it.
	 */
	private Book currentBook;
	
	private IWXAPI api;
	
	private Button btnShare;
	/*
	 * share var
	 */
	public static final int REQUEST_SHARE = 1;
	public static final int REQUEST_SHARED = 2;
	public static final int REQUEST_SHARE_TYPE = 3;
	/**
	 * Of these request codes, only this one is handled in onActivityResult.
	 */
	public static final int REQUEST_ENABLE_BT_DISCOVERABLE = 4;
	
	private BluetoothAdapter mBtAdapter;
	private BlueToothService mBTService = null;
	private CountDownTimer waitConnect;
	private ShareService mShareService;
	
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.booklist);
		lv=(ListView)this.findViewById(R.id.booklist);
		bookOperation=new BookOperation(this);
		// The list is loaded here and again in every onResume, so the first display reads the
		// database twice.
		ArrayList<Book> books=bookOperation.queryAllBook();
		adapter=new BookListAdapter(this,books);
		lv.setDivider(null);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				BookListAdapter.BookItem bi=adapter.getItem(position);
				// Rows without a book are ignored; a row with a book opens ReadActivity with the
				// book passed as the "book" extra.
				if(bi!=null&&bi.book!=null){
					Intent intent = new Intent(BookListActivity.this,ReadActivity.class);
					intent.putExtra("book",bi.book);
            		startActivity(intent); 
				}
			}
			
		});
		lv.setOnItemLongClickListener(this);
	    
		/*
    	 * 注册数据刷新和提示显示
    	 */
    	downloadReceiver=new DownloadReceiver();
    	IntentFilter filter=new IntentFilter();
    	// Only DOWNLOAD_UPDATESTATUS broadcasts reach DownloadReceiver; it is unregistered in
    	// finish rather than in onDestroy.
    	filter.addAction(DownloadService.DOWNLOAD_UPDATESTATUS);
    	registerReceiver(downloadReceiver, filter);
    	
    	/*
    	 * 定时启动后台书籍更新任务
    	 */
    	updateTask=new UpdateTask();
    	timer=new Timer();
    	// The first check runs 10 000 ms after scheduling, then every 1000*60*5 = 300 000 ms (five
    	// minutes). Each run may post to handler, which is assigned just below.
    	timer.schedule(updateTask, 10000, 1000*60*5);
    	
    	handler=new Handler(){
    		@Override
    		public void handleMessage(Message msg) {
    			switch(msg.what){
    			case SHOW_TISP:
    				// msg.obj must hold the text to show, since toString is called on it.
    				TispToastFactory.getToast(BookListActivity.this, msg.obj.toString()).show();
    				break;
    			case MESSAGE_REFRESH_LIST:
    				// Every refresh dismisses the wait dialog, which closes the one shown before a
    				// delete, update or redownload. A deleted book in msg.obj leaves the list here.
    				if(waitBar.isShowing()){
    					waitBar.dismiss();
    				}
    				if(msg.obj!=null){
    					adapter.getBooks().remove(msg.obj);
    				}
    				adapter.notifyDataSetChanged();
    				break;
    			}
    		}
    	};
    	
    	/*
    	 * 重命名展示对话框
    	 */
    	LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View textEntryView = inflater.inflate(R.layout.modify_book, null);
        bookname=(EditText)textEntryView.findViewById(R.id.new_book_name);
        ok=(Button)textEntryView.findViewById(R.id.confirm);
        cancel=(Button)textEntryView.findViewById(R.id.cancel);
    	modifyDialog=new AlertDialog.Builder(this).setTitle("编辑书名").create();
    	modifyDialog.setView(textEntryView);
    	bookname.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// setText in the rename menu item also fires this, so the OK state matches the
				// prefilled name. Whitespace-only input such as "   " trims to empty and disables
				// OK, so an empty name cannot be saved.
				if(TextUtils.isEmpty(bookname.getText().toString().trim())){
					ok.setEnabled(false);
				}else{
					ok.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
    	View.OnClickListener dialogOnClickListener=new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.confirm:
					// The name is stored trimmed. This case has no break and falls through to
					// cancel, so a save also closes the dialog.
					currentBook.setName(bookname.getText().toString().trim());
					bookOperation.update(currentBook);
					adapter.notifyDataSetChanged();
				case R.id.cancel:
					if(modifyDialog!=null&&modifyDialog.isShowing()){
						modifyDialog.dismiss();
					}
					break;	
				}
			}
    };
    	ok.setOnClickListener(dialogOnClickListener);
    	cancel.setOnClickListener(dialogOnClickListener);
    	/*
		 * 跳转到书签列表
		 */
    	Button btnGotoMark=(Button)findViewById(R.id.gotoMark);
    	btnGotoMark.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent(BookListActivity.this,BookMarkListActivity.class);
				startActivity(intent);
			}
    		
    	});
    	/*
		 * 刷新书籍
		 */
    	Button btnRefresh=(Button)findViewById(R.id.refresh);
    	btnRefresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Asks for confirmation first; the negative button has no listener and only closes
				// the dialog.
				new AlertDialog.Builder(BookListActivity.this)
                .setTitle("飞库阅读")
                .setMessage("全部更新会更新所有书籍，需要较长时间，并且较为消耗流量，请尽量使用wifi连接，确定全部更新？")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	new Thread(){
                    		@Override
							public void run() {
                    			// Books that are already downloading are skipped so the same book
                    			// is not queued twice. A copy is walked, since a delete may change
                    			// the list meanwhile.
                    			for(BookListAdapter.BookItem bi:new ArrayList<BookListAdapter.BookItem>(adapter.getBooks())){
                            		if(bi.book!=null){
                            				if(bi.downloading){
                            					continue;
                            				}
                            				// Each remaining book gets an UpdateDownload sent to
                            				// DownloadService; this runs off the UI thread.
                            				updateBook(bi.book);
                            		}
                            	}
							}
                    	}.start();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
				
			}
    		
    	});
    	waitBar=new ProgressDialog(this);
    	waitBar.setTitle("请稍等...");
    	/*
		 * 显示帮助
		 */
    	Help.getInstance("booklist", this).show();
    	
    	/*
    	 * 微信分享OpenAPI
    	 */
    	api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    	/*
    	 * 分享book
    	 */
    	btnShare=(Button)this.findViewById(R.id.btnshare);
    	// The listener reads mShareService only on a click, which comes after onCreate has
    	// assigned it at the end.
    	btnShare.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			// While shares are being accepted a press switches it off. Otherwise it switches
    			// on.
    			if(mShareService.getState()==ShareService.STATE_LISTEN){
    				TispToastFactory.getToast(BookListActivity.this, "关闭接受分享").show();
    				switchOffAcceptShare();
    			}else{
    				switchOnAcceptShare();
    			}
		    }         
        });
    	// mServiceHandler receives the service's state changes, which switch the share button
    	// icon.
    	mShareService =  ShareService.getInstance(this, mServiceHandler);
	}  
	
	private boolean hasUpdate(Book book){
		// The remote size of the update URL is compared with the size stored on the book. For
		// example, stored 5000 and remote 5200 gives true, and remote 5000 gives false. A remote
		// size of 0 or below never counts as an update.
		int size=HttpUtil.getLength(book.getUpdateUrl());
		if(size>0&&size!=book.getUpdateSize()){
			return true;
		}else{
			return false;
		}
	}
	
	private void updateBook(Book book){
		// Wraps the book in an UpdateDownload initialised with this context, then hands it to
		// DownloadService through the STARTDOWNLOAD action. Callers run it on background threads.
		UpdateDownload download=new UpdateDownload();
		download.setBook(book);
		download.init(this);
		
		Intent intent=new Intent(DownloadService.STARTDOWNLOAD);
    	intent.putExtra("download", download);
    	startService(intent);
	}
	
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final BookListAdapter.BookItem bi=adapter.getItem(position);
		// The menu opens only for rows that hold a book and are not downloading. The method
		// returns true in every case, so the press is consumed.
		if(bi.book!=null&&!bi.downloading){
			final Book book=bi.book;
			
			AlertDialog adAlertDialog;
			BookMarkOperation bmo=new BookMarkOperation(this);
			// Bookmarks of type 1 for this book's URL decide the menu. If there are any, a sixth
			// item for managing bookmarks is added. The first five items and their case numbers
			// are shared by both menus, so their order must stay the same in both.
			ArrayList<BookMark> bms=bmo.queryByUrlAndType(book.getUrl(), 1);
			
			if(bms!=null&&bms.size()>0){
				 adAlertDialog = new AlertDialog.Builder(this)  
				.setItems(new String[]{"删除这本书","修改图书显示名称","更新","重新下载","分享","管理书签"}, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch( which){
							case 0:
								// Shown before the thread starts. The refresh message that the
								// thread sends at the end closes it.
								waitBar.show();
								new Thread(){
									public void run(){
										/*delete download cache*/
							            FileUtil.deleteFile(new File(SystemConfig.getBookDir()+File.separator+book.getId()+File.separator));  
							            /*delete Chapter*/
										ChapterOperation co=new ChapterOperation(BookListActivity.this);
										co.deleteByBookId(book.getId());
										/*delete bookmarks*/
										BookMarkOperation bmo=new BookMarkOperation(BookListActivity.this);
										bmo.deleteByBook(book.getUrl());
									    bookOperation.delete(book);
									    
							            // the list view reads the list, so the book leaves it on the UI thread
							            handler.obtainMessage(MESSAGE_REFRESH_LIST, bi).sendToTarget();
									}
								}.start();
								
								
								break;
							case 1:
								// currentBook must be set before the dialog shows, because the
								// confirm handler reads it.
								currentBook=book;
								bookname.setText(currentBook.getName());
								modifyDialog.show();
								break;
							case 2:
								waitBar.show();
								new Thread(){
									public void run(){
										// The refresh only closes waitBar and redraws; the
										// download itself runs in DownloadService.
										updateBook(book);
										handler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
									}
								}.start();
								
								
								break;
							case 3:
								waitBar.show();
								new Thread(){
									public void run(){
										// Same path as update but with a ReDownload, so the
										// service downloads the book again rather than checking
										// for new chapters.
										ReDownload download=new ReDownload();
										download.setBook(book);
										download.init(BookListActivity.this);
								    	
								    	Intent intent=new Intent(DownloadService.STARTDOWNLOAD);
								    	intent.putExtra("download", download);
								    	startService(intent);
								    	handler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
									}
								}.start();
								
								
								break;
							case 4:
								/* 
								 * 切换分享时关闭接受分享
								 */
								switchOffAcceptShare();
								Intent intent=new Intent(BookListActivity.this,SelectShareActivity.class);
								// Only the book id is passed; SelectShareActivity looks up the
								// rest.
								intent.putExtra("bookid", book.getId());
								startActivity(intent);
								break;
							case 5:
								Intent manageBookMark=new Intent(BookListActivity.this,ManageBookMarkActivity.class);
								// The whole book is passed, as with ReadActivity.
								manageBookMark.putExtra("book", book);
								startActivity(manageBookMark);
								break;
							}
							// Runs after every choice, including the ones that start a thread.
							dialog.dismiss();

						}
					
					}).setTitle("书籍设置").create();
					
			
			}else{
				 // Menu for books without type-1 bookmarks; cases 0 to 4 behave exactly as in the
				 // menu above.
				 adAlertDialog = new AlertDialog.Builder(this)  
					.setItems(new String[]{"删除这本书","修改图书显示名称","更新","重新下载","分享"}, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch( which){
								case 0:
									waitBar.show();
									new Thread(){
										public void run(){
											/*delete download cache*/
								            FileUtil.deleteFile(new File(SystemConfig.getBookDir()+File.separator+book.getId()+File.separator));  
								            /*delete Chapter*/
											ChapterOperation co=new ChapterOperation(BookListActivity.this);
											co.deleteByBookId(book.getId());
											/*delete bookmarks*/
											BookMarkOperation bmo=new BookMarkOperation(BookListActivity.this);
											bmo.deleteByBook(book.getUrl());
										    bookOperation.delete(book);
										    
								            // the list view reads the list, so the book leaves it on the UI thread
								            handler.obtainMessage(MESSAGE_REFRESH_LIST, bi).sendToTarget();
										}
									}.start();
									
									
									break;
								case 1:
									currentBook=book;
									bookname.setText(currentBook.getName());
									modifyDialog.show();
									break;
								case 2:
									waitBar.show();
									new Thread(){
										public void run(){
											updateBook(book);
											handler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
										}
									}.start();
									
									
									break;
								case 3:
									waitBar.show();
									new Thread(){
										public void run(){
											ReDownload download=new ReDownload();
											download.setBook(book);
											download.init(BookListActivity.this);
									    	
									    	Intent intent=new Intent(DownloadService.STARTDOWNLOAD);
									    	intent.putExtra("download", download);
									    	startService(intent);
									    	handler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
										}
									}.start();
									
									
									break;
								case 4:
									/* 
									 * 切换分享时关闭接受分享
									 */
									switchOffAcceptShare();
									Intent intent=new Intent(BookListActivity.this,SelectShareActivity.class);
									intent.putExtra("bookid", book.getId());
									startActivity(intent);
									break;
								}
								dialog.dismiss();

							}
						
						}).setTitle("书籍设置").create();
			}

			adAlertDialog.show();
		}
		return true;
	}
	
	/**
	 * Handles "com.solleto.download.updatestatus" broadcasts. Only the "book" and "list" types are
	 * used.
	 */
	private class DownloadReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The "type" extra must be present, since equals is called on it; other types are
			// ignored.
			String type=intent.getStringExtra("type");
			if(type.equals("book")||type.equals("list")){
				// The id is the text before the first "_": "12_3" gives 12, and "12" gives 12.
				int id=Integer.parseInt(intent.getStringExtra("id").split("_")[0]);
				// Missing size extras default to 0.
				int totalsize=intent.getIntExtra("totalsize", 0);
				int downloadedsize=intent.getIntExtra("downloadedsize", 0);
				// The adapter's progress is updated before the loop, so only the completion toasts
				// depend on the matching row.
				adapter.updateProgress(id, totalsize, downloadedsize);
				for(BookListAdapter.BookItem bi:adapter.getBooks()){
					if(bi.book!=null){
						if(bi.book.getId()==id){
						/*
						 * 下载完毕后提示
						 */
							if(downloadedsize>=totalsize){
								if(type.equals("book")){
								    	if(totalsize==0){
							    			TispToastFactory.getToast(BookListActivity.this, bi.book.getName()+"没有章节需要更新").show();
							    		}else{
							    			TispToastFactory.getToast(BookListActivity.this, bi.book.getName()+"更新了"+totalsize+"个章节").show();
							    		}
								}else{
									TispToastFactory.getToast(BookListActivity.this, bi.book.getName()+"目录下载完毕").show();
								}
							}
						}
					}
				}
			}
		
		
		}
		
	}

	/**
	 * Runs on the Timer thread, so every hasUpdate call does its network request off the UI
	 * thread.
	 */
	private class UpdateTask extends TimerTask{

		@Override
		public void run() {
			/*
			 * check update
			 */
			// a copy, since a delete may change the list meanwhile
			ArrayList<BookListAdapter.BookItem> books=new ArrayList<BookListAdapter.BookItem>(adapter.getBooks());
			for(int i=0;i<books.size();i++){
				if(books.get(i).book!=null){
					Book book=books.get(i).book;
					   // Books already flagged with an update are never checked again, and books
					   // that are downloading are skipped.
					   if(!book.getHasUpdate()){
						   if(books.get(i).downloading){
							   continue;
						   }
						   if(hasUpdate(book)){
							    // The flag is saved before the refresh, so the redrawn row and the
							    // database agree.
							    book.setHasUpdate(true);
								bookOperation.update(book);
								handler.sendEmptyMessage(MESSAGE_REFRESH_LIST);
							}
					   }
				}
			}
			
			
		    
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// A fresh reload picks up changes made in other screens, such as reading or downloads.
		bookOperation=new BookOperation(this);
		ArrayList<Book> books=bookOperation.queryAllBook();
		adapter.setBookList(books);
		adapter.notifyDataSetChanged();
	    MobclickAgent.onResume(this);
	    
	    /*
	     * 这里需要刷新share状态
	     */
	    mShareService = ShareService.getInstance(this, mServiceHandler);
	    // Any state but accepting shares shows the off icon.
	    if(mShareService.getState()!=ShareService.STATE_LISTEN){
	    	btnShare.setBackgroundResource(R.drawable.share_off);
	    }
	    
	}
	
	@Override
	public void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the update check ends with the screen, recreated or finished
		timer.cancel();
	}
	
	@Override
	public void finish() {
		super.finish();
		//注销下载广播接收器
		unregisterReceiver(downloadReceiver);
		// This runs on every finish, so leaving the list always stops accepting shares.
		switchOffAcceptShare();
		
	}
	
	/**
	 * Follows ShareService messages with what 1. The listening and stopped states set the button
	 * icon, and a connection opens AcceptShareActivity for an incoming share.
	 */
	private final Handler mServiceHandler  = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch(msg.what)
			{
			case 1:
				switch(msg.arg1) 
				{
				case ShareService.STATE_LISTEN:
					btnShare.setBackgroundResource(R.drawable.share_on);
					break;
				case ShareService.STATE_NONE:
					btnShare.setBackgroundResource(R.drawable.share_off);
					break;
				case ShareService.STATE_CONNECTED:
					// share_type 0 tells AcceptShareActivity which kind of incoming share to
					// handle.
					Intent intent = new Intent(BookListActivity.this, AcceptShareActivity.class);
					intent.putExtra("share_type", 0);
					startActivity(intent);
					break;		
				}
				break;
			}
		}
	};
	
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode)  
		{ 
		case REQUEST_ENABLE_BT_DISCOVERABLE:
			// The user refused discoverability, so the Bluetooth service is stopped.
			if(resultCode==RESULT_CANCELED){
				btnShare.setBackgroundResource(R.drawable.share_off);
				mBTService.stop();
			}else{
				// Discoverability was granted. A 300 000 ms countdown with 1 s ticks that do
				// nothing starts. When it ends, the icon shows off, a timeout toast appears and
				// the Bluetooth service stops, matching the 300 s discoverable time requested in
				// ensureDiscoverable.
				waitConnect = new CountDownTimer(1000*60*5, 1000)
            	{
                    public void onTick(long millisUntilFinished) 
                    {
                    }

                    public void onFinish() 
                    {
                    	btnShare.setBackgroundResource(R.drawable.share_off);
                    	TispToastFactory.getToast(BookListActivity.this, "接受分享超时").show();
                		mBTService.stop();
                    }
            	}.start();
			}
			break;
		}
	}
	/**
	 * Make an unique transaction ID.
	 * @param prefix optional prefix of the ID
	 * @return String
	 */
	private String buildTransaction(final String prefix) {
		// The ID is the prefix followed by the current time in milliseconds. "img" gives "img"
		// plus the digits, and a null prefix gives the digits alone. Two calls within the same
		// millisecond return the same ID.
		return (prefix == null) ? String.valueOf(System
				.currentTimeMillis()) : prefix
				+ System.currentTimeMillis();
	}
	
	/*
	 * 启动接受分享
	 */
	private void switchOnAcceptShare(){
		/*
		 * 切换到接受分享状态
		 */
		TispToastFactory.getToast(BookListActivity.this, "打开接受分享").show();
		// The listening state reaches mServiceHandler, which then switches the button icon on.
		mShareService.start();
	}
	
	/*
	 * 停止接受分享
	 */
	public void switchOffAcceptShare(){
		// Also called from finish and from the share menu item before SelectShareActivity opens.
		mShareService.stop();
	}
	
	private void ensureDiscoverable() {
	    // Nothing happens unless Bluetooth is already enabled. The user's answer returns to
	    // onActivityResult under REQUEST_ENABLE_BT_DISCOVERABLE.
	    if (mBtAdapter.isEnabled()) {
	        Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
	        // 设定超时
	        discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
	        startActivityForResult(discoverableIntent, REQUEST_ENABLE_BT_DISCOVERABLE);
	    }
	}
	
}
