/*
 * Shows a list of chapters as rows, each with its name and a checkbox used for batch selection.
 * The row count is taken once, in the constructor, which needs a non-null list. A checkbox is
 * checked when the select-all flag is set or when the row's position is a key in the map returned
 * by getChapters. The checkbox cannot be clicked, so its state changes only through that map or
 * the flag.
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
import com.solleto.read.Chapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ChapterListAdapter extends BaseAdapter {

    private Context mContext;

    private ArrayList<Chapter> mList;
    
    /**保存批量选择的章节*/
    private HashMap<Integer,Chapter> chapters=new HashMap<Integer, Chapter>();
    
    /**
     * Row count taken when the adapter is built.
     */
    private int len;
    
    private LayoutInflater inflater;
    
    /**是否全选*/
    private boolean isSelectAll=false;

    /**
     * 
     * <p>
     * 构造函数
     * </p>
     * 
     * @param context
     * @param list
     */
    public ChapterListAdapter(Context context, ArrayList<Chapter> list) {
        this.mContext = context;
        this.inflater=(LayoutInflater)this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = list;
        len = mList.size();
        //重置全选状态
        isSelectAll=false;
    }
    
    public void setSelectAll(boolean isSelectAll){
        this.isSelectAll=isSelectAll;
    }

    @Override
    public int getCount() {
        return len;
    }

    @Override
    public Chapter getItem(int position) {
        // Returns null for a position past the end.
        return position>len-1?null:mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChapterWrapper chapterWrapper;
        // A new view gets a ChapterWrapper stored in its tag; a recycled view reuses the wrapper
        // from its tag.
        if (convertView==null) {
            convertView=inflater.inflate(R.layout.chapter_item, parent,false);
            chapterWrapper=new ChapterWrapper(convertView);
            convertView.setTag(chapterWrapper);
        }else {
            chapterWrapper=(ChapterWrapper) convertView.getTag();
        }
        //手动点击无效
        chapterWrapper.getCheck().setClickable(false);
        // The flag comes first, then the map, then unchecked. The state is set on every bind, so
        // recycled views do not keep an old check.
        if (isSelectAll) {
            //选择全选情况
            chapterWrapper.getCheck().setChecked(true);
        }else if(chapters.containsKey(position)){
            //没有点击全选操作
            chapterWrapper.getCheck().setChecked(true);
        }else {
            chapterWrapper.getCheck().setChecked(false);
        }
        Chapter chapter=getItem(position);
        // A missing chapter shows an empty name rather than the name left from a recycled row.
        if (chapter!=null) {
            chapterWrapper.getName().setText(chapter.getChapterName());
        }else {
            chapterWrapper.getName().setText("");
        }
        return convertView;
    }
    
    /**
     * Returns the live map that decides which rows are checked.
     */
    public HashMap<Integer, Chapter> getChapters() {
        return chapters;
    }
    
    public boolean isSelectAll() {
        return isSelectAll;
    }


    /**
     * Looks up the name and checkbox on the first call to each getter and caches them.
     */
    private class ChapterWrapper {
        private View view;

        private TextView name;

        private CheckBox check;
        
        public ChapterWrapper(View view) {
            this.view = view;
        }

        public TextView getName() {
            if (name == null) {
                name = (TextView) view.findViewById(R.id.chapter_name);
            }
            return name;
        }
        
        public CheckBox getCheck(){
            if (check == null) {
                check = (CheckBox) view.findViewById(R.id.chapter_select);
            }
            return check;
        }
        
    }

}
