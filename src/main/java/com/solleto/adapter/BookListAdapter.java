/*
 * Shows a list of books as rows, one per book plus empty rows that pad the list to ten. Each row
 * is drawn from the booklist_item layout through a BookWrapper that caches the row's child views.
 * Download progress comes in through updateProgress, which changes a row's BookItem fields and
 * redraws the list. getView then shows either a progress bar or the author, VIP, share and update
 * controls. The update control asks for confirmation, starts the download service from a
 * background thread, and posts message 1 to the handler so the wait dialog is closed on the thread
 * that built the adapter.
 */
package com.solleto.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.BookListActivity;
import com.solleto.R;
import com.solleto.SelectShareActivity;
import com.solleto.download.DownloadService;
import com.solleto.operaction.BookOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.UpdateDownload;
import com.solleto.util.TispToastFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * 此adapter和{@link BookListActivity}结合,修改需谨慎
 * 
 *
 */
public class BookListAdapter extends BaseAdapter {
    
    /**
     * Used for the inflater, dialogs, the database helper and the service start; the share click
     * casts it to BookListActivity, so it must be that activity.
     */
    private Context context;

    /**
     * Rows behind the list, rebuilt by setBookList; it holds at least ten entries, and padding
     * entries have a null book.
     */
    private ArrayList<BookItem> list;
    
    private LayoutInflater inflater;
    
    /**更新书籍时的等待框*/
    private ProgressDialog waitBar;
    
    /**主要用于将提示和进度条放到主线程里面去 */
    private Handler handler;
    
    /**
     * 
     * <p>
     * 构造函数
     * </p>
     * 
     * @param context
     * @param booklist
     */
    public BookListAdapter(Context context,ArrayList<Book> booklist){
        this.context=context;
        // Inflates booklist_item once for each new row view in getView.
        this.inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setBookList(booklist);
        // Shown when an update is confirmed and dismissed when the handler gets message 1.
        waitBar=new ProgressDialog(context);
        waitBar.setTitle("请稍候...");
        // The no-argument Handler binds to the looper of the thread running the constructor, so
        // messages sent from the worker thread are handled there.
        handler=new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    //弹出提示信息
                    TispToastFactory.getToast(BookListAdapter.this.context, msg.obj.toString()).show();
                    break;
                case 1:
                    //隐藏等待框
                    if (waitBar.isShowing())
                        waitBar.dismiss();
                    break;
                }
                
            }
            
        };
    }

    public void setBookList(ArrayList<Book> booklist) {
        // A new list is built on each call, so the download state of the old rows is dropped.
        list=new ArrayList<BookItem>();
        //首先加载数据，不足10个位置时用空数据补齐
        for (Book book : booklist) {
            BookItem item=new BookItem();
            item.book=book;
            list.add(item);
        }
        int len=list.size();
        
        // Pads up to ten rows: 3 books give 3 real rows plus 7 empty rows; 12 books give 12 rows
        // and no padding.
        for (int i = len; i < 10; i++) {
            list.add(new BookItem());
        }
    }
    
    /**
     * Returns the live row list, so changes made by the caller reach the adapter.
     */
    public ArrayList<BookItem> getBooks(){
        return this.list;
    }
    
    /**
     * 
     * <p>
     * 更新此书下载进度
     * </p>
     *
     * @param bookid
     * @param totalsize
     * @param downloadedsize
     */
    public void updateProgress(int bookid,int totalsize,int downloadedsize){
        // Checks every row and matches on book id; padding rows are skipped because their book is
        // null.
        for (BookItem item : list) {
            if (item.book!=null&&item.book.getId()==bookid) {
                // Downloaded below total means still downloading, for example 500 of 2000; equal
                // or greater counts as finished.
                if (downloadedsize<totalsize) {
                    //正在下载
                    item.downloading=true;
                    item.downloadedSize=downloadedsize;
                    item.totalSize=totalsize;
                    // Redraws so that getView shows the new progress.
                    BookListAdapter.this.notifyDataSetChanged();
                }else {
                    //下载完成
                    BookOperation bookOperation=new BookOperation(context);
                    // Reloads the stored book, clears its update flag and writes it back, so the
                    // row matches the database after the download.
                    item.book=bookOperation.queryById(item.book.getId());
                    item.downloading=false;
                    item.book.setHasUpdate(false);
                    bookOperation.update(item.book);
                    BookListAdapter.this.notifyDataSetChanged();
                    // Stops at the first finished match; rows still in progress do not break the
                    // loop.
                    break;
                }
            }
        }
    }
    
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public BookItem getItem(int position) {
        // Returns null for a position past the end.
        if (position<list.size())
            return list.get(position);
        else 
            return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
    
    /**
     * 
     * <p>
     * 通过id获取书籍对象
     * </p>
     *
     * @param bookid
     * @return
     */
    public Book getBook(int bookid){
        // Returns the first row whose book has this id, or null when none matches.
        for (BookItem bi : list) {
           if(bi.book!=null&&bi.book.getId()==bookid){
               return bi.book;
           }
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookWrapper bookWrapper;
        
        // A new view gets a BookWrapper stored in its tag; a recycled view reuses the wrapper from
        // its tag.
        if (convertView==null) {
            convertView=inflater.inflate(R.layout.booklist_item, parent, false);
            bookWrapper=new BookWrapper(convertView);
            convertView.setTag(bookWrapper);
        }else {
            bookWrapper=(BookWrapper) convertView.getTag();
        }
        
        // Hides every child first, so a recycled view that showed a book appears blank when it is
        // reused for a padding row.
        bookWrapper.clear();
        BookItem item=getItem(position);
        // Padding rows stop here with everything hidden.
        if (item.book!=null) {
            //1、加载封面
            bookWrapper.getBookCover().setVisibility(View.VISIBLE);
           //2、加载书名
            bookWrapper.getBookName().setVisibility(View.VISIBLE);
            bookWrapper.getFade().setVisibility(View.VISIBLE);
            bookWrapper.getBookName().setText(item.book.getName());
           // Falls back to the default cover when the image path is empty or the file does not
           // exist.
           if (!TextUtils.isEmpty(item.book.getImage())) {
               File cover=new File(item.book.getImage());
               if (cover.exists()) {
                   // Loads the cover from disk on every bind.
                   Drawable drawable=Drawable.createFromPath(cover.getAbsolutePath());
                   bookWrapper.getBookCover().setImageDrawable(drawable);
               }else {
                   //加载默认图标
                   bookWrapper.getBookCover().setImageResource(R.drawable.default_cover);
               }
            }else {
                //加载默认图标
                bookWrapper.getBookCover().setImageResource(R.drawable.default_cover);
            }
        
          //3、进度信息
           if (!item.downloading) {
               // A row that is not downloading shows its info line and hides the progress bar.
               bookWrapper.getBookProgress().setVisibility(View.GONE);
               // The info text is the author followed by a tab, or empty when there is no author.
               StringBuilder booksb=new StringBuilder();
               // A final copy lets the click listeners below use this row's book.
               final Book b=item.book;
               if (!TextUtils.isEmpty(b.getAuthor())) {
                   booksb.append(b.getAuthor()).append("\t");
               }
               if (b.getIsVip()) {
                   bookWrapper.getVip().setVisibility(View.VISIBLE);
               }else {
                   bookWrapper.getVip().setVisibility(View.GONE); 
               }
               if (booksb.length()>0) {
                   bookWrapper.getBookInfo().setText(booksb.toString());
               }else {
                   bookWrapper.getBookInfo().setText("");
               }
               bookWrapper.getBookInfo().setVisibility(View.VISIBLE);
               //设置交友分享
               bookWrapper.getShare().setVisibility(View.VISIBLE);
               // A new listener is set on each bind, so it uses the book of the current row. It
               // turns off share acceptance on the activity, then opens SelectShareActivity with
               // the book id and waits for a result under REQUEST_SHARE_TYPE.
               bookWrapper.getShare().setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ((BookListActivity)context).switchOffAcceptShare();
                    Intent intent=new Intent(context,SelectShareActivity.class);
                    intent.putExtra("bookid", b.getId());
                    ((BookListActivity)context).startActivityForResult(intent, BookListActivity.REQUEST_SHARE_TYPE);
                }
                   
               });
               // The update control appears only when the book has an update; otherwise clear()
               // leaves it hidden.
               if(b.getHasUpdate()){
                   bookWrapper.getUpdate().setVisibility(View.VISIBLE);
                 //添加更新事件
                   bookWrapper.getUpdate().setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        //弹出提示框
                        new AlertDialog.Builder(context)
                        .setTitle("飞库阅读").setMessage("您要更新"+b.getName()+"?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The wait dialog is shown on the UI thread before the work moves
                                // to a background thread.
                                waitBar.show();
                                // The worker thread runs init(context) on the UpdateDownload, then
                                // starts DownloadService with the STARTDOWNLOAD action and the
                                // object under the "download" extra.
                                new Thread(){

                                    public void run() {
                                        UpdateDownload downloadBook=new UpdateDownload();
                                        downloadBook.setBook(b);
                                        downloadBook.init(context);
                                        Intent intent=new Intent(DownloadService.STARTDOWNLOAD);
                                    	intent.putExtra("download", downloadBook);
                                        context.startService(intent);
                                        // Closes the wait dialog through the handler rather than
                                        // from this worker thread.
                                        handler.sendEmptyMessage(1);
                                    }
                                }.start();
                            }
                            
                        })
                        .setNegativeButton(android.R.string.no,null).show();
                        
                    }
                       
                   });
               }
            }else {
                //隐藏所有提示
                bookWrapper.getBookProgress().setVisibility(View.VISIBLE);
                // A downloading row hides the info, VIP and update views; clear() has already
                // hidden share.
                bookWrapper.getBookInfo().setVisibility(View.GONE);
                bookWrapper.getVip().setVisibility(View.GONE);
                bookWrapper.getUpdate().setVisibility(View.GONE);
                int progress;
                // A total of 0 shows 0% and avoids dividing by zero.
                if (item.totalSize==0) {
                    progress=0;
                }else {
                    // Multiplies before dividing so integer math keeps the percent, for example
                    // 500*100/2000 = 25.
                    progress=item.downloadedSize*100/item.totalSize;
                }
                //设置进度条
                bookWrapper.getBookProgress().setProgress(progress);
            }
        }
        return convertView;
    }
    
    /**
     * Holds one row view and looks up each child on the first call to its getter, then reuses the
     * cached reference; one wrapper is stored in each inflated view's tag.
     */
    private class BookWrapper{
        
        private View view;
        
        private ImageView bookCover;
        
        private TextView bookName;
        
        private ProgressBar bookProgress;
        
        private TextView bookInfo;
        
        private ImageView vip;
        
        private ImageView update;
        
        private ImageView fade;
        
        private ImageView share;

        
        public BookWrapper(View view) {
            super();
            this.view = view;
        }
        
        public ImageView getBookCover() {
            // findViewById runs only on the first call.
            if (bookCover==null) {
                bookCover=(ImageView) view.findViewById(R.id.book_cover);
            }
            return bookCover;
        }
        
        public TextView getBookName() {
            if (bookName==null) {
                bookName=(TextView) view.findViewById(R.id.book_name);
            }
            return bookName;
        }
        
        public ProgressBar getBookProgress() {
            if (bookProgress==null) {
                bookProgress=(ProgressBar) view.findViewById(R.id.book_progress);
            }
            return bookProgress;
        }
        
        public TextView getBookInfo() {
            if (bookInfo==null) {
                bookInfo=(TextView) view.findViewById(R.id.book_info);
            }
            return bookInfo;
        }
        
        public ImageView getVip() {
            if (vip==null) {
                vip=(ImageView) view.findViewById(R.id.vip);
            }
            return vip;
        }
        
        public ImageView getUpdate() {
            if (update==null) {
                update=(ImageView) view.findViewById(R.id.update);
            }
            return update;
        }
        
        public ImageView getFade(){
            if (fade==null) {
                fade=(ImageView) view.findViewById(R.id.book_fade);
            }
            return fade;
        }
        
        public ImageView getShare(){
            if (share==null) {
                share=(ImageView) view.findViewById(R.id.share);
            }
            return share;
        }

        
        //清除所有属性显示
        public void clear() {
            // Hides all eight children; getView then shows only the ones that apply to the row's
            // state.
            getBookCover().setVisibility(View.GONE);
            getBookProgress().setVisibility(View.GONE);
            getBookName().setVisibility(View.GONE);
            getBookInfo().setVisibility(View.GONE);
            getVip().setVisibility(View.GONE);
            getUpdate().setVisibility(View.GONE);
            getFade().setVisibility(View.GONE);
            getShare().setVisibility(View.GONE);
        }

    }
    
    /**
     * 
     * <p>
     * 保存书籍属性
     * </p>
     *
     */
    public class BookItem{
        
        /**
         * Null for padding rows; getView and getBook check for that.
         */
        public Book book;
        
        /**
         * Set by updateProgress while a download is running and used as the percent divisor.
         */
        public int totalSize;
        
        public int downloadedSize;

        /**
         * Chooses between the progress-bar layout and the info layout in getView.
         */
        public boolean downloading;
    }

}
