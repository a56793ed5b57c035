/*
 * Binds a list of BookFavorite entries to rows of the myfavoriteitem layout and wires each row's
 * buttons to work done on new threads. getView reuses a row's FavoriteWrapper and passes it to
 * setFavorite, which fills in the texts and cover and sets every click listener. Each button shows
 * the one shared ProgressDialog and starts a thread that loads the book and does the request or
 * database work. Results go back to the UI thread through the shared Handler, using message codes
 * 0, 1 and 3. setIsSelf picks whether rows show the delete button or the add-to-favourites button.
 */
package com.solleto.favorite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.R;
import com.solleto.download.DownloadService;
import com.solleto.ReadActivity;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.passport.Login;
import com.solleto.pojo.Chapter;
import com.solleto.pojo.Download;
import com.solleto.read.Book;
import com.solleto.resource.book.BaseBook;
import com.solleto.util.TispToastFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MyFavoriteAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<BookFavorite> favoriteList;
	private LayoutInflater inflater;
	/**
	 * Starts true, so rows show the delete button and hide add-to-favourites until
	 * setIsSelf(false) is called.
	 */
	private boolean isSelf = true;
	/**
	 * One dialog is shared by all rows. Every button shows it, and the thread the button starts
	 * dismisses it.
	 */
	private ProgressDialog waitingBar;
	private Handler handler;
	public MyFavoriteAdapter(final Context context,
			ArrayList<BookFavorite> favoriteList) {
		// If any step throws, the stack trace is printed and the later assignments are skipped.
		// For example, favoriteList then stays null, and getCount reports 0 rows.
		try {
			this.mContext = context;
			waitingBar=new ProgressDialog(this.mContext);
			waitingBar.setTitle("请稍候...");
			// The Handler binds to the thread that builds the adapter. Background threads post
			// here: what 0 shows msg.obj as a toast, what 1 drops the favourite in msg.obj, if
			// any, and redraws the list, and what 3 asks for a login. Any other code falls through
			// the switch with no effect.
			handler=new Handler(){
				 
				@Override
				public void handleMessage(Message msg) {
					 
					switch(msg.what){
					// msg.obj must be non-null here, because it is turned into the toast text with
					// toString.
					case 0:
						TispToastFactory.getToast(context, msg.obj.toString()).show();
						break;
					case 1:
						// the list view reads the list, so it changes on this thread alone
						if (msg.obj != null)
							favoriteList.remove(msg.obj);
						notifyDataSetChanged();
						break;
					case 3:
						// The positive button opens the Login activity, and the negative button
						// only closes the dialog.
						new AlertDialog.Builder(context).setTitle(R.string.app_name).setMessage("您需要登录才能收藏")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton("注册·登录", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										context.startActivity(new Intent(context, Login.class));
									}
								}).setNegativeButton(android.R.string.no, null).show();
						break;
					}
				}
				
			};
			this.favoriteList = favoriteList;
			inflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does not redraw by itself. The new flag reaches a row only when that row is next bound, for
	 * example after notifyDataSetChanged.
	 */
	public void setIsSelf(boolean flag){
		isSelf=flag ;
	}
	@Override
	public int getCount() {
		// A null list is treated as an empty one.
		return favoriteList == null ? 0 : favoriteList.size();
	}

	@Override
	public BookFavorite getItem(int position) {
		// A position past the end gives null instead of throwing.
		return position >= favoriteList.size() ? null : favoriteList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteWrapper favoriteWrapper = null;
		// A new row is inflated against parent without attaching it, because the list attaches it.
		// Its wrapper is kept as the tag, so a recycled row skips the view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.myfavoriteitem, parent,
					false);
			favoriteWrapper = new FavoriteWrapper(convertView);
			convertView.setTag(favoriteWrapper);
		} else {
			favoriteWrapper = (FavoriteWrapper) convertView.getTag();
		}
		// All listeners are set again on every bind. This way a recycled row always acts on the
		// favourite now at its position, not on the one it showed before.
		setFavorite(position, favoriteWrapper);
		return convertView;
	}

	private View setFavorite(final int position,
			final FavoriteWrapper favoriteWrapper) {
		// This entry is captured by every listener below, so each thread works on the favourite
		// that was bound when the row was drawn.
		final BookFavorite bi = favoriteList.get(position);
		if (bi != null) {
			//cover
			if (bi.getContent().getImageDrawable() == null) {
				favoriteWrapper.getBookCover().setImageResource(
						R.drawable.load_cover);
			
				favoriteWrapper.getBookCover().setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						favoriteWrapper.getLoadBar().setVisibility(View.VISIBLE);
						new Thread() {
							public void run() {
								bi.getContent().loadCover(mContext);
								handler.sendEmptyMessage(1);
							}
						}.start();
					}
				});
			} else {
				favoriteWrapper.getBookCover().setImageDrawable(
						bi.getContent().getImageDrawable());
				// The listener is cleared because a recycled row may still carry the load listener
				// of another favourite.
				favoriteWrapper.getBookCover().setOnClickListener(null);//取消事件
			}
			favoriteWrapper.getLoadBar().setVisibility(View.GONE);
			// 书籍名称
			favoriteWrapper.getBookName().setText(bi.getContent().getName());
			// 作者
			favoriteWrapper.getBookAuthor().setText(
					"作者："
							+ (bi.getContent().getAuthor().length() == 0 ? "不祥"
									: bi.getContent().getAuthor()));
			//来源
			String domain="";
			// The source label is the host of the page URL. If the URL fails to parse, domain
			// stays empty and only the prefix is shown. A URI without a host gives null, which is
			// shown as the text "null".
			try {
				domain = new URI(bi.getPageUrl()).getHost();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			favoriteWrapper.getBookDomain().setText("来源："+domain);
			//简介
			favoriteWrapper.getBookInfo().setText(
					"简介："
							+ (bi.getContent().getSummary().length() == 0 ? "暂无！"
									: bi.getContent().getSummary()));
			// Shown only when isSelf is true. It sends a delete request for this favourite, then
			// removes the favourite from the list through message code 1.
			favoriteWrapper.getDelete().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					waitingBar.show();
					new Thread(){
						 public void run(){
							if (bi != null) {
								// The delete request is keyed by the favorite's id.
								String url = "http://fav.novelcloud.example/FullBookFavorite.php";
								
								// The id is appended as it is, without URL encoding.
								url += "?action=delete&id=" + bi.getId();
								
								FavoriteCloudClient.RequestFullBookFavorite(url);
							}
							// The dialog is dismissed after the request returns.
							waitingBar.dismiss();
							// Message 1 removes the favourite on the UI thread and redraws the
							// list so its row disappears.
							handler.obtainMessage(1, bi).sendToTarget();//刷新
						}
						
					}.start();
					
				}
			});
			favoriteWrapper.getAddFav().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					waitingBar.show();
					new Thread(){
						 public void run(){
							if (bi != null) {
								// Loading the book runs on this worker thread, not on the UI
								// thread. The same load-then-check step opens the read, download
								// and list-download actions too.
								BaseBook res = bi.getBook();
								res.load();
								Book book = res.getBook();
								
								// Only a book with a non-empty name is sent. Otherwise nothing is
								// posted and the dialog is simply dismissed.
								if (book != null && book.getName().length() > 0) {
									// The name field is the book name with the prefix "book-> ",
									// while bookname carries the plain name. Each value is
									// URL-encoded before it is appended to the query.
									String name = URLEncoder.encode("book-> "
											+ (book == null ? "" : book.getName()));
									String bookname = URLEncoder.encode(book == null ? "" : book
											.getName());
									String author = URLEncoder.encode(book == null ? "" : book
											.getAuthor());
									String image = URLEncoder.encode(book == null ? "" : book
											.getImage());
									String summary = URLEncoder.encode(book == null ? "" : book
											.getSum());
									String booktype = URLEncoder.encode(book == null ? ""
											: String.valueOf(book.getType()));
									String url = URLEncoder.encode(book.getUrl());
									// updatename is always sent as an empty value.
									String updatename = "";
									String requesturl = "http://fav.novelcloud.example/FullBookFavorite.php";
									requesturl += "?action=add";
									requesturl = requesturl.concat("&name=" + name);
									requesturl = requesturl.concat("&url=" + url);
									requesturl = requesturl.concat("&bookname=" + bookname);
									requesturl = requesturl.concat("&author=" + author);
									requesturl = requesturl.concat("&image=" + image);
									requesturl = requesturl.concat("&summary=" + summary);
									requesturl = requesturl.concat("&updatename=" + updatename);
									requesturl = requesturl.concat("&booktype=" + booktype);
									// The request returns a result code. 1 shows a success toast,
									// and -1 posts what 3, the login prompt. Any other result posts
									// nothing.
									Message msg=new Message();
									// Either branch below overwrites this default what. A result
									// code other than 1 or -1 leaves the message unsent.
									msg.what=0;
									switch (FavoriteCloudClient
											.RequestFullBookFavorite(requesturl)) {
									case -1:
										msg.what=3;
										handler.sendMessage(msg);
										break;
									case 1:
										msg.what=0;
										msg.obj="成功收藏";
										handler.sendMessage(msg);
										break;
									}

								}
								// This sits inside the bi check, but bi is already known non-null
								// here because setFavorite tested it before binding.
								waitingBar.dismiss();
							}
							
						}
						
					}.start();
					
					 
					
				}
			});
			// Loads the full book and opens ReadActivity with it. If the book has no name, the
			// dialog just closes.
			favoriteWrapper.getRead().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					waitingBar.show();
					new Thread(){
						 public void run(){
							if(bi!=null){
								BaseBook res=bi.getBook();
								res.load();
								Book book=res.getBook();
								if(book!=null&&book.getName().length()>0){
									Intent intent = new Intent(mContext, ReadActivity.class);
									// The Book travels as an intent extra, so it must be a type
									// putExtra accepts. The activity is started from the worker
									// thread through mContext.
									intent.putExtra("book", book);
									mContext.startActivity(intent); 
								}
							}
							waitingBar.dismiss();
						}
						
					}.start();
					 
					
				}
			});
			
			
			// Looks the book up in the local database by its URL. If it is absent, the book is
			// stored with its cover and chapters, and a download is handed to DownloadService. If
			// it is present, the user only gets a toast.
			favoriteWrapper.getDown().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					waitingBar.show();
					
					new Thread(){
						 public void run(){
							if(bi!=null){
								BaseBook res=bi.getBook();
								res.load();
								Book book=res.getBook();
								if(book!=null&&book.getName().length()>0){
									BookOperation bookOperation=new BookOperation(mContext);
									
									com.solleto.pojo.Book localbook=bookOperation.queryByDownloadUrl(book.getUrl());
									if (localbook == null) {

										ChapterOperation chapterOperation = new ChapterOperation(mContext);
										//加入列表
										com.solleto.pojo.Book newBook = new com.solleto.pojo.Book(
												book);
										newBook.setCreateTime(System.currentTimeMillis());
										// The id returned by insert names the saved cover and keys
										// the chapters. That is why the image is set afterwards
										// and written back with update.
										newBook.setId(bookOperation.insert(newBook));
										newBook.setImage(Download.saveCover(newBook.getId(),
												book.getImage()));
										bookOperation.update(newBook);

										ArrayList<Chapter> chapters = new ArrayList<Chapter>();
										if (book.getChapters().size() > 0) {
											chapters = Chapter.transform(book.getChapters());
											chapterOperation.bulkInsert(chapters, newBook.getId());
										}
										Download download = Download.createDownload(mContext
												.getApplicationContext(), newBook, chapters);
										// If chapters were already parsed, the download continues
										// from the next list page. With no chapters it starts from
										// the book's list URL.
										if (chapters.size() > 0) {
											download.setNextListUrl(book.getNextListUrl());
										} else {
											download.setNextListUrl(book.getListUrl());
										}
										download.init(mContext);
										Intent intent = new Intent(
												DownloadService.STARTDOWNLOAD);
										intent.putExtra("download", download);
										// DownloadService is started through its STARTDOWNLOAD
										// action, with the Download as an extra.
										mContext.startService(intent);
										Message msg=new Message();
										msg.what=0;
										msg.obj="已添加到列表";
										handler.sendMessage(msg);

									} else {
										Message msg=new Message();
										msg.what=0;
										msg.obj="该书已下载";
										handler.sendMessage(msg);
									}
									
								}
							}
							
							waitingBar.dismiss();
						}
						
					}.start();
					
					 
					
				}
			});
			
			// Does the same storing as the download button, but builds the Download with
			// createDownloadList from the book alone. It calls init and posts a toast without
			// starting DownloadService.
			favoriteWrapper.getDownlist().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					waitingBar.show();
					
					new Thread(){
						 public void run(){
							if(bi!=null){
								BaseBook res=bi.getBook();
								res.load();
								Book book=res.getBook();
								if(book!=null&&book.getName().length()>0){
									BookOperation bookOperation=new BookOperation(mContext);
									
									com.solleto.pojo.Book localbook=bookOperation.queryByDownloadUrl(book.getUrl());
									if (localbook == null) {

										ChapterOperation chapterOperation = new ChapterOperation(mContext);
										//加入列表
										com.solleto.pojo.Book newBook = new com.solleto.pojo.Book(
												book);
										newBook.setCreateTime(System.currentTimeMillis());
										newBook.setId(bookOperation.insert(newBook));
										newBook.setImage(Download.saveCover(newBook.getId(),
												book.getImage()));
										bookOperation.update(newBook);

										ArrayList<Chapter> chapters = new ArrayList<Chapter>();
										if (book.getChapters().size() > 0) {
											chapters = Chapter.transform(book.getChapters());
											chapterOperation.bulkInsert(chapters, newBook.getId());
										}
										Download download = Download.createDownloadList(mContext
												.getApplicationContext(), newBook);
										if (chapters.size() > 0) {
											download.setNextListUrl(book.getNextListUrl());
										} else {
											download.setNextListUrl(book.getListUrl());
										}
										download.init(mContext);
										 
										Message msg=new Message();
										msg.what=0;
										msg.obj="目录已下载";
										handler.sendMessage(msg);

									} else {
										Message msg=new Message();
										msg.what=0;
										msg.obj="该书已下载";
										handler.sendMessage(msg);
									}
									
								}
							}
							
							waitingBar.dismiss();
						}
						
					}.start();
					
					 
					
				}
			});
			
			
			// Exactly one of delete and add-to-favourites is visible, chosen by isSelf at the time
			// of binding.
			if(isSelf){
				favoriteWrapper.getDelete().setVisibility(View.VISIBLE);
				favoriteWrapper.getAddFav().setVisibility(View.GONE);
			}else{
				favoriteWrapper.getDelete().setVisibility(View.GONE);
				favoriteWrapper.getAddFav().setVisibility(View.VISIBLE);
			}
			return favoriteWrapper.getView();
		}
		// Reached only when the list holds null at this position. getView ignores the return value
		// in either case.
		return null;
	}

	/**
	 * Holds one row's view and looks up each child view on its getter's first call, keeping it for
	 * later binds of the recycled row.
	 */
	private class FavoriteWrapper {
		private View view;
		private ImageView bookCover;
		private ProgressBar bookProgress;
		private TextView parseing;
		private TextView bookName;
		private TextView bookAuthor;
		private TextView bookDomain;
		private TextView bookInfo;
		private ImageView vip;
		private ImageView btn;
		private ProgressBar loadBar;
		private ImageView update;
		private Button btndel;
		private Button btnread;
		private Button btndown;
		private Button btndownlist;
		private Button btnaddfav;
		public FavoriteWrapper(View view) {
			this.view = view;
		}

		public View getView() {
			return view;
		}

		public ImageView getBookCover() {
			if (bookCover == null) {
				bookCover = (ImageView) view.findViewById(R.id.book_cover);
			}
			return bookCover;
		}

		public TextView getBookName() {
			if (bookName == null) {
				bookName = (TextView) view.findViewById(R.id.book_name);
			}
			return bookName;
		}

		public TextView getBookAuthor() {
			if (bookAuthor == null) {
				bookAuthor = (TextView) view.findViewById(R.id.book_author);
			}
			return bookAuthor;
		}
		public TextView getBookDomain() {
			if (bookDomain == null) {
				bookDomain = (TextView) view.findViewById(R.id.book_domain);
			}
			return bookDomain;
		}
		public TextView getBookInfo() {
			if (bookInfo == null) {
				bookInfo = (TextView) view.findViewById(R.id.book_info);
			}
			return bookInfo;
		}

		public Button getDelete() {
			if (btndel == null) {
				btndel = (Button) view.findViewById(R.id.btndel);
			}
			return btndel;
		}
		public Button getRead() {
			if (btnread == null) {
				btnread = (Button) view.findViewById(R.id.btnread);
			}
			return btnread;
		}
		public Button getDown() {
			if (btndown == null) {
				btndown = (Button) view.findViewById(R.id.btndown);
			}
			return btndown;
		}
		
		public Button getDownlist() {
			if (btndownlist == null) {
				btndownlist = (Button) view.findViewById(R.id.btnlistdown);
			}
			return btndownlist;
		}
		
		public Button getAddFav() {
			if (btnaddfav == null) {
				btnaddfav = (Button) view.findViewById(R.id.btnaddfav);
			}
			return btnaddfav;
		}
		
		/**
		 * The progress bar that is shown while a cover loads and hidden on every bind.
		 */
		public ProgressBar getLoadBar() {
			if (loadBar == null) {
				loadBar = (ProgressBar) view.findViewById(R.id.load_bar);
			}
			return loadBar;
		}
	}
}
