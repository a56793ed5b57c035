/*
 * Shows a list of bookmarks as rows, each with its summary and a checkbox used for batch deletion.
 * The row count is taken from the list once, in the constructor. A checkbox is checked when the
 * select-all flag is set or when the row's position is a key in the map returned by getBookmarks.
 * Because the checkbox itself cannot be clicked, its state changes only through that map or the
 * flag, followed by a redraw.
 */
package com.solleto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solleto.R;
import com.solleto.pojo.BookMark;

import java.util.ArrayList;
import java.util.HashMap;

public class BookMarkAdapter extends BaseAdapter {
    
    private LayoutInflater inflater;

    /**保存能够进行批量删除的书签*/
    private HashMap<Integer,BookMark> bookmarks=new HashMap<Integer, BookMark>();
    
    private ArrayList<BookMark> bookmarksList;
    
    private Context mContext;
    
    /**
     * Row count taken when the adapter is built; it is 0 for a null list.
     */
    private int len;
    /**是否全选*/
    private boolean isSelectall=false;
    
    public BookMarkAdapter(ArrayList<BookMark> bookmarksList,Context mContext) {
        this.bookmarksList=bookmarksList;
        this.mContext=mContext;
        inflater=(LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.bookmarksList!=null) {
            len=this.bookmarksList.size();
        }else {
            len=0;
        }
    }
    
    @Override
    public int getCount() {
        return len;
    }
    
    @Override
    public BookMark getItem(int position) {
        // Returns null for any position when the list is empty and for any position past the end.
        if (len==0||position>len-1) {
            return null;
        }else {
            return bookmarksList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookMark bookMark=getItem(position);
        // A missing bookmark returns no view at all.
        if (bookMark==null) {
            return null;
        }
        BookMarkWrapper bookMarkWrapper;
        // A new view gets a BookMarkWrapper stored in its tag; a recycled view reuses the wrapper
        // from its tag.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.bookmark_item, parent, false);
            bookMarkWrapper=new BookMarkWrapper(convertView);
            convertView.setTag(bookMarkWrapper);
        }else {
            bookMarkWrapper=(BookMarkWrapper) convertView.getTag();
        }
        bookMarkWrapper.getName().setText(bookMark.getSummary());
        //获取checkbox控件防止手动点击
        bookMarkWrapper.getSelect().setClickable(false);
        //设置状态
        if (isSelectall) {
            //选择全选情况
            bookMarkWrapper.getSelect().setChecked(true);
        }else {
            // The checked state is set on every bind, so a recycled view never keeps the previous
            // row's check.
            bookMarkWrapper.getSelect().setChecked(bookmarks.containsKey(position));   
        }

        return convertView;
    }
    
    public boolean isSelectall() {
        return isSelectall;
    }

    /**
     * Changes only the flag; the map of selected positions is left as it is.
     */
    public void setSelectall(boolean isSelectall) {
        this.isSelectall = isSelectall;
    }

    /**
     * Returns the live map, so the caller's changes decide which rows are checked.
     */
    public HashMap<Integer, BookMark> getBookmarks() {
        return bookmarks;
    }
    
    /**
     * Looks up the name and checkbox on the first call to each getter and caches them.
     */
    private class BookMarkWrapper{
        
        private View view;
        
        private TextView name;
        
        private CheckBox select;
        
        public BookMarkWrapper(View view) {
            this.view=view;
        }
        
        public TextView getName() {
            if (name==null) {
                name=(TextView) view.findViewById(R.id.mark_name);
            }
            
            return name;
        }
        
        public CheckBox getSelect() {
            if (select==null) {
                select=(CheckBox) view.findViewById(R.id.select);
            }
            return select;
        }
    }

}
