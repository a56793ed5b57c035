/*
 * Shows a book's detail page and lets the user read it, download it, download only its chapter
 * list, or add it to an online favorites list. onCreate hides the title and the action buttons,
 * then runs Task, which fetches and parses the page on a background thread. On the UI thread,
 * onLoad fills in the text views and onLoadChapter wires up and reveals the buttons. Worker
 * threads never touch views directly: they post codes to the shared handler, which closes the wait
 * dialog and then shows a toast, a login prompt or the loaded cover. The book and cover fields are
 * written off the UI thread and read on it.
 */
package com.solleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.download.DownloadService;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.passport.Login;
import com.solleto.pojo.Download;
import com.solleto.read.Book;
import com.solleto.read.Chapter;
import com.solleto.resource.ResourceRecognizer;
import com.solleto.resource.book.BaseBook;
import com.solleto.util.HttpUtil;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class BookIndexActivity extends Activity{
	//网页传过来的书名和作者，一般，还可以取得书籍的封面图片。
	private Book book;
	private Chapter chapter;
	private ProgressBar loadProgress;
	/**
	 * Only the two download buttons show this dialog. Every handler message dismisses it first,
	 * whatever its code.
	 */
	private ProgressDialog waitBar;
	private TextView title ;
	private Button btnBack, btnSwitch,btnRead,btnDown, btnDownlist, btnAddfav;
	/**
	 * Set by the cover-loading thread and read by the handler when code 4 arrives.
	 */
	private Drawable cover;
	private TextView summary;
	private TextView bookname;
	private TextView domain;
	private TextView author;
	private ImageView image;
	private ProgressBar loadCover;
	/**
	 * Built on the UI thread in onCreate, so handleMessage runs there and may touch views. Codes:
	 * 0 shows a toast of msg.obj, 1 and 2 render the loaded book, 3 asks the user to log in, 4
	 * shows the cover, and any other code only closes the dialog.
	 */
	private Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because window features cannot be requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.bookindex);
		
		//绑定控件
		title =(TextView) findViewById(R.id.title);
		loadProgress = (ProgressBar) findViewById(R.id.loadprogress);
		loadCover = (ProgressBar) findViewById(R.id.load_cover);
		loadCover.setVisibility(View.GONE);
		summary = (TextView) findViewById(R.id.summary);
		bookname = (TextView)findViewById(R.id.bookname);
		author = (TextView)findViewById(R.id.author);
		domain = (TextView)findViewById(R.id.domain);
		image = (ImageView) findViewById(R.id.image);
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnSwitch = (Button)findViewById(R.id.btnSwitch);
		
		btnRead = (Button)findViewById(R.id.btnread);		
		// The action buttons stay hidden until onLoadChapter runs, so nothing that reads book can
		// be clicked before loading ends.
		btnRead.setVisibility(View.GONE);
		
		btnDown = (Button)findViewById(R.id.btndown);
		btnDown.setVisibility(View.GONE);
		
		btnDownlist = (Button)findViewById(R.id.btnlistdown);
		btnDownlist.setVisibility(View.GONE);
		

		btnAddfav = (Button)findViewById(R.id.btnaddfav);
		btnAddfav.setVisibility(View.GONE);

		
		// The "url" extra is the page to load. If it is absent, url is null, and that null is
		// still passed to Task and to the switch button.
		Intent data = getIntent();
		
		//接收参数
		final String url = data.getStringExtra("url");

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands the same page address to the other activity as "goUrl" and finishes this
				// one, so Back does not return here.
				Intent i= new Intent(BookIndexActivity.this, DuimuActivity.class);
				i.putExtra("goUrl", url);
				BookIndexActivity.this.startActivity(i);
				BookIndexActivity.this.finish();
			}
		});		
		
		 waitBar = new ProgressDialog(this);
		
			handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Closing the dialog first is what lets any code, including unknown ones like
					// 5, end the wait.
					if(waitBar.isShowing()) waitBar.dismiss();
					switch(msg.what){
					case 0://带提示
						// Code 0 needs a non-null msg.obj, because toString() is called on it.
						TispToastFactory.getToast(BookIndexActivity.this, msg.obj.toString()).show();
						break;
					case 1://书籍信息加载完成
						BookIndexActivity.this.onLoad();
						break;
					case 2://显示操作按钮
					  // The same steps Task.onPostExecute runs after loadBook: render the buttons,
					  // hide the spinner, reveal the title.
					  onLoadChapter();
					  loadProgress.setVisibility(View.GONE);
					  title.setVisibility(View.VISIBLE);						
						break;
					case 3://需要登录
						// Code 3 is posted when the favorites request returns -1. The positive
						// button opens the Login activity, and the negative button only closes the
						// dialog.
						AlertDialog.Builder alert = new AlertDialog.Builder(BookIndexActivity.this);
						alert.setTitle("飞库阅读")
						 .setMessage("您需要登录才能下载")				
			             .setIcon(android.R.drawable.ic_dialog_alert)				
			             .setPositiveButton(android.R.string.yes,
			            		 new DialogInterface.OnClickListener() {				
						 public void onClick(DialogInterface dialog, int whichButton){						
							Intent i= new Intent(BookIndexActivity.this, Login.class);
							BookIndexActivity.this.startActivity(i);
						  }					
						})				
					     .setNegativeButton(android.R.string.no,null).show();				
						break;
					case 4://封面获取完成
						loadCover.setVisibility(View.GONE);
						if(cover!=null){
							image.setImageDrawable(cover);
						}
						// Removing the listener after a successful fetch means the cover is
						// downloaded at most once per screen.
						image.setOnClickListener(null);
						break;						
					default:
						break;
					}					
				}				
			};
			// The title is shown again only after loading completes, and loadProgress stays
			// visible until then.
			title.setVisibility(View.GONE);
			//装载
			new Task().execute(url);		
	}
	/**
	 * Attaches the click handlers for the four action buttons and then makes them visible. The
	 * download handlers run on a new thread and report back only through handler messages.
	 */
	protected void onLoadChapter() {
        btnDown.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View v)
        		{
        			BookIndexActivity.this.waitBar.setTitle("准备下载,请稍候");
        			BookIndexActivity.this.waitBar.show();
        			new Thread(){
        				@Override
        				public void run(){
        					// This guard is repeated inside every handler because loadBook may
        					// leave book null when fetching or parsing fails.
        					if(book!=null && book.getName().length()>0){
        						BookOperation bo  = new BookOperation(BookIndexActivity.this);
        						ChapterOperation co = new ChapterOperation(BookIndexActivity.this);
        						
        						//判断本地是否已有这本书
        						com.solleto.pojo.Book mbook = bo.queryByDownloadUrl(book.getUrl());
        						Message msg= new Message();
        						// A book is stored and downloaded only when no local row has the
        						// same download URL. Otherwise the user is told it is already
        						// downloaded.
        						if(mbook ==null){
        							//后台同步基本信息
        	        				String name = URLEncoder.encode("book-> "+ (book ==null?"":book.getName()));
        	        				String bookname = URLEncoder.encode(book ==null?"":book.getName());
        	        				String author = URLEncoder.encode(book ==null?"":book.getAuthor());
        	        				String image = URLEncoder.encode(book ==null?"":book.getImage());
        	        				String summary = URLEncoder.encode(book ==null?"":book.getSum());	        				
        	        				String booktype = URLEncoder.encode(book ==null?"":String.valueOf(book.getType()));
        	        				String url = URLEncoder.encode(book.getUrl());
        	        				String updatename = "";
        	        				
        	        				// Each value was form-encoded above. For example, a book named
        	        				// "A B" gives name=book-%3E+A+B. updatename is always sent
        	        				// empty, and booktype is the numeric type turned into text.
        	        				String RequestUrl = "http://fav.bookapp.example/FullBookFavorite.php?action=add";
        	        				RequestUrl = RequestUrl.concat("&name="+name);	
        	        				RequestUrl = RequestUrl.concat("&url="+url);
        	        				RequestUrl = RequestUrl.concat("&bookname="+bookname);
        	        				RequestUrl = RequestUrl.concat("&author="+author);
        	        				RequestUrl = RequestUrl.concat("&image="+image);
        	        				RequestUrl = RequestUrl.concat("&summary="+summary);
        	        				RequestUrl = RequestUrl.concat("&updatename="+updatename);	
        	        				RequestUrl = RequestUrl.concat("&booktype="+booktype);
        	        				// Only -1 is handled as "not logged in". Any other value falls
        	        				// into default, and the book is saved and downloaded.
        	        				int rt = FavoriteCloudClient.RequestFullBookFavorite(RequestUrl);
        	        				switch(rt){
        	        					case -1://未登录
        	        						msg.what = 3;
        	        						BookIndexActivity.this.handler.sendMessage(msg);
        	        						break;
        	        					default:
        	        						mbook = new com.solleto.pojo.Book(book);
        	        						mbook.setCreateTime(System.currentTimeMillis());
        	        						// insert returns the new row id. It is stored on mbook
        	        						// because saveCover, bulkInsert and the later update
        	        						// all key on it.
        	        						mbook.setId(bo.insert(mbook));
        	        						
        	        						//现将image替换为本地图片
        	        						String localImage = Download.saveCover(mbook.getId(),book.getImage());
        	        						// The cover is saved under the new id, and the row is
        	        						// updated so that its image field holds the local path
        	        						// instead of the remote address.
        	        						mbook.setImage(localImage);
        	        						bo.update(mbook);
        	        						
        	        						ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
        	        						// If the page yielded chapters, they are converted to
        	        						// the stored chapter type and bulk-inserted under the
        	        						// book's id. Otherwise cs stays empty.
        	        						if(book.getChapters().size()>0){
        	        							cs = com.solleto.pojo.Chapter.transform(book.getChapters());
        	        							co.bulkInsert(cs, mbook.getId());	
        	        						}
        	        						
        	        						//创建下载管理
        	        						Download download = Download.createDownload(
        	        								getApplicationContext(),mbook, cs);
        	        						// When chapters were already parsed, the download goes
        	        						// on from the next list page. When none were, it
        	        						// starts from the first list page.
        	        						if(cs.size()>0){
        	        							download.setNextListUrl(book.getNextListUrl());
        	        						}else{
        	        							download.setNextListUrl(book.getListUrl());
        	        						}
        	        						// init runs before the Download is put into the
        	        						// intent, so the service receives an object that is
        	        						// already set up.
        	        						download.init(BookIndexActivity.this);
        	        						//开始下载
        	        						Intent serviceIntent = new Intent(DownloadService.STARTDOWNLOAD);
        	        						serviceIntent.putExtra("download", download);
        	        						// The service is found by the STARTDOWNLOAD action,
        	        						// and the Download object goes in as the "download"
        	        						// extra.
        	        						startService(serviceIntent);
        	        						
        	        						msg.what = 0;msg.obj = "已添加到列表";
        	        						BookIndexActivity.this.handler.sendMessage(msg);
        	        						break;
        	        				}
        						}else{
        							msg.what = 0;msg.obj = "该书已下载";
        							BookIndexActivity.this.handler.sendMessage(msg);        						
        						}     
        					}          
        					else{
        						// no book: any message closes the wait dialog
        						BookIndexActivity.this.handler.sendEmptyMessage(5);
        					}
        				}        				
        			}.start();
        		}	
        	}
        );
        // Follows the same steps as the download button, with three differences: after inserting,
        // it reloads the book's chapters, it builds the manager with createDownloadList, and it
        // starts no service.
        btnDownlist.setOnClickListener(new View.OnClickListener()
        {	
        	public void onClick(View v)
        	{
        		BookIndexActivity.this.waitBar.setTitle("准备下载,请稍候");
        		BookIndexActivity.this.waitBar.show();
        		new Thread(){
        			@Override
        			public void run(){
        				if(book!=null && book.getName().length()>0){
        					BookOperation bo  = new BookOperation(BookIndexActivity.this);
        					ChapterOperation co = new ChapterOperation(BookIndexActivity.this);
        					
        					//判断本地是否已有这本书
        					com.solleto.pojo.Book mbook = bo.queryByDownloadUrl(book.getUrl());
        					Message msg= new Message();
        					if(mbook ==null){
        						//后台同步基本信息
        	        				String name = URLEncoder.encode("book-> "+ (book ==null?"":book.getName()));
        	        				String bookname = URLEncoder.encode(book ==null?"":book.getName());
        	        				String author = URLEncoder.encode(book ==null?"":book.getAuthor());
        	        				String image = URLEncoder.encode(book ==null?"":book.getImage());
        	        				String summary = URLEncoder.encode(book ==null?"":book.getSum());	        				
        	        				String booktype = URLEncoder.encode(book ==null?"":String.valueOf(book.getType()));
        	        				String url = URLEncoder.encode(book.getUrl());
        	        				String updatename = "";
        	        				
        	        				String RequestUrl = "http://fav.bookapp.example/FullBookFavorite.php?action=add";
        	        				RequestUrl = RequestUrl.concat("&name="+name);	
        	        				RequestUrl = RequestUrl.concat("&url="+url);
        	        				RequestUrl = RequestUrl.concat("&bookname="+bookname);
        	        				RequestUrl = RequestUrl.concat("&author="+author);
        	        				RequestUrl = RequestUrl.concat("&image="+image);
        	        				RequestUrl = RequestUrl.concat("&summary="+summary);
        	        				RequestUrl = RequestUrl.concat("&updatename="+updatename);	
        	        				RequestUrl = RequestUrl.concat("&booktype="+booktype);
        	        				int rt = FavoriteCloudClient.RequestFullBookFavorite(RequestUrl);
        	        				switch(rt){
        	        					case -1://未登录
        	        						msg.what = 3;
        	        						BookIndexActivity.this.handler.sendMessage(msg);
        	        						break;
        	        					default:
        	        						mbook = new com.solleto.pojo.Book(book);
        	        						mbook.setCreateTime(System.currentTimeMillis());
        	        						mbook.setId(bo.insert(mbook));
        	        						
        	        						//现将image替换为本地图片
        	        						String localImage = Download.saveCover(mbook.getId(),book.getImage());
        	        						mbook.setImage(localImage);
        	        						bo.update(mbook);
        	        						
        	        						ArrayList<com.solleto.pojo.Chapter> cs = new ArrayList<com.solleto.pojo.Chapter>();
        	        						if(book.getChapters().size()>0){
        	        							cs = com.solleto.pojo.Chapter.transform(book.getChapters());
        	        							co.bulkInsert(cs, mbook.getId());	
        	        							// Loading the inserted chapters back onto mbook lets
        	        							// createDownloadList work from mbook alone.
        	        							mbook.loadChapters(BookIndexActivity.this);
        	        						}
        	        						
        	        						//创建下载管理
        	        						Download download = Download.createDownloadList(
        	        								getApplicationContext(),mbook);
        	        						if(cs.size()>0){
        	        							download.setNextListUrl(book.getNextListUrl());
        	        						}else{
        	        							download.setNextListUrl(book.getListUrl());
        	        						}
        	        						// Nothing starts DownloadService here. Only the
        	        						// chapter list is prepared, and a toast confirms it.
        	        						download.init(BookIndexActivity.this);
        	        						
        	        						msg.what = 0;msg.obj = "目录已下载";
        	        						BookIndexActivity.this.handler.sendMessage(msg);  
        	        						break;
        	        				}
        					}else{
        						msg.what = 0;msg.obj = "该书已下载";
        						BookIndexActivity.this.handler.sendMessage(msg);    						
        					}  
        				}             
        				else{
        					// no book: any message closes the wait dialog
        					BookIndexActivity.this.handler.sendEmptyMessage(5);
        				}
        			}        				
        		}.start();
        	 }	 
        }
        );
        btnRead.setOnClickListener(new View.OnClickListener()
        	{
        		public void onClick(View v)
        		{
        			// ReadActivity receives the parsed book object itself as the "book" extra.
        			if(book!=null && book.getName().length()>0){
        				Intent i= new Intent(BookIndexActivity.this, ReadActivity.class);
        				i.putExtra("book", book);
        				BookIndexActivity.this.startActivity(i);
        			}
        		}		
        	}
        );

        btnAddfav.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v)
        	{
				// This button shows no wait dialog, so a failed or unknown result leaves the
				// screen unchanged.
				new Thread(){
					public void run(){
					if(book!=null && book.getName().length()>0){
						
						//后台同步基本信息
						String name = URLEncoder.encode("book-> "+ (book ==null?"":book.getName()));
        				String bookname = URLEncoder.encode(book ==null?"":book.getName());
        				String author = URLEncoder.encode(book ==null?"":book.getAuthor());
        				String image = URLEncoder.encode(book ==null?"":book.getImage());
        				String summary = URLEncoder.encode(book ==null?"":book.getSum());	        				
        				String booktype = URLEncoder.encode(book ==null?"":String.valueOf(book.getType()));
        				String url = URLEncoder.encode(book.getUrl());
        				String updatename = "";
						String RequestUrl = "http://fav.bookapp.example/FullBookFavorite.php?action=add";
        				RequestUrl = RequestUrl.concat("&name="+name);	
        				RequestUrl = RequestUrl.concat("&url="+url);
        				RequestUrl = RequestUrl.concat("&bookname="+bookname);
        				RequestUrl = RequestUrl.concat("&author="+author);
        				RequestUrl = RequestUrl.concat("&image="+image);
        				RequestUrl = RequestUrl.concat("&summary="+summary);
        				RequestUrl = RequestUrl.concat("&updatename="+updatename);	
        				RequestUrl = RequestUrl.concat("&booktype="+booktype);
						Message msg= new Message();
        				msg.what = 0;
						int rt = FavoriteCloudClient.RequestFullBookFavorite(RequestUrl);
						// -1 shows the login prompt and 1 shows a success toast. Any other result
						// posts nothing.
						switch(rt){
							case -1://未登录
								msg.what = 3;
								BookIndexActivity.this.handler.sendMessage(msg);
    							break;
							case 1://收藏成功
									msg.what = 0;
									msg.obj = "成功收藏";
								    BookIndexActivity.this.handler.sendMessage(msg);
									break;
	                          default:
	                        	  break;
				          }
					}
					}
				}.start();
				}        				
			}
        );
        
        // These are shown only after all listeners are attached, so a click always finds a
        // handler.
        btnRead.setVisibility(View.VISIBLE);
        btnDown.setVisibility(View.VISIBLE);
        btnDownlist.setVisibility(View.VISIBLE);
		btnAddfav.setVisibility(View.VISIBLE);
	}
	/**
	 * 加载书籍信息
	 * @param url 书籍页面地址
	 */
	private void loadBook(String url){
		// Fetches the page as text. ResourceRecognizer chooses a parser from the URL and the
		// content, and load() fills in book and chapter. Any exception is printed and swallowed,
		// so book keeps its old value, which is null on the first load.
		try {
			String content = HttpUtil.getString(url);
			// The cast assumes the recognizer returns a BaseBook for book pages. If it does not,
			// the cast throws and the catch swallows it.
			BaseBook res =(BaseBook) ResourceRecognizer.getInstance().recognise(url, content);
			res.load();
			book = res.getBook();
			chapter = res.getChapter();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 加载显示
	 */
	private void onLoad(){
	// If book is null, nothing is filled in, but Task still goes on to reveal the buttons.
	if(book != null){
		title.setText(book.getName());

		//点击封面，加载封面图片
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadCover.setVisibility(View.VISIBLE);
				// A tap starts the cover fetch on a worker thread. If the fetch throws, code 4 is
				// never sent, so the spinner stays and the listener remains for another try.
				new Thread(){
				@Override
					public void run(){
					try {
                        // Only http addresses are fetched. Any other value, including a local
                        // path, falls back to the bundled default cover.
                        if(URLUtil.isHttpUrl(book.getImage())){//如果是网络图片
                		     URL url = new URL(book.getImage());  
                		     HttpURLConnection conn = (HttpURLConnection) url.openConnection();  
                		     conn.setDoInput(true);  
                		     conn.connect();  
                		     InputStream is = conn.getInputStream(); 
							try {
								// The finally block closes the stream and the connection even when
								// decoding throws.
								cover = Drawable.createFromStream(is, "src");
							} finally {
								is.close();
								conn.disconnect();
							}
						}
						else{//默认图片
							cover = BookIndexActivity.this.getResources().getDrawable(R.drawable.default_cover);
						}
						// Posted only after cover is assigned, so the handler sees the new
						// drawable.
						BookIndexActivity.this.handler.sendEmptyMessage(4);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				}.start();
			}
		});	
		summary.setText(book.getSum());
		bookname.setText(book.getName());
		author.setText(book.getAuthor());
		try {
			// Unformatted resources show the host of the book URL, and books whose source is "1"
			// show a fixed domain. Any other book leaves the domain view as the layout set it.
			if(book.getType() ==Book.TYPE_UNFORMAT){//扩展资源直接取url的域名
				domain.setText(new URL(book.getUrl()).getHost());
			}else if(book.getFrom().equals("1")){//非扩展资源，内置来源
				domain.setText("www.bookapp.example");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}				
	  }
	}
	
	/**
	 * Runs loadBook off the UI thread. Its result of 0 or 1 only says whether a URL argument was
	 * given, not whether loading worked.
	 */
	class Task extends AsyncTask<String, Void, Integer>{
		@Override
		protected Integer doInBackground(String... uri) {
			// onCreate always passes one argument, even if it is null, so 1 is returned and the
			// screen is revealed even when loading failed.
			if(uri.length<=0)return 0;
			loadBook(uri[0]);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPostExecute runs on the UI thread, so it can call onLoad and onLoadChapter
			// directly without posting handler codes.
			if(result==0) return;
			BookIndexActivity.this.onLoad();
			BookIndexActivity.this.onLoadChapter();
			loadProgress.setVisibility(View.GONE);			
			title.setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume and pause calls come in pairs with those in onPause and onResume,
		// so that each visit to the screen is timed.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
        super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
