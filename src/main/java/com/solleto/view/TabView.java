/*
 * A tab indicator inflated from tab_item that shows a title and, once flagged for removal, takes
 * itself out of the host activity's tab host when its animation ends. onAnimationEnd does nothing
 * unless setIsRemove(true) was called before it.
 */
package com.solleto.view;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solleto.R;
import com.solleto.TouchActivity;

/**
 * 自定义的标签页
 * 
 *
 */
public class TabView extends LinearLayout {

	private View view;
	private TouchActivity mContext;
	private boolean isRemove;
	public TabView(TouchActivity context) {
		super(context);
		mContext = context;
		view = LayoutInflater.from(mContext).inflate(R.layout.tab_item, null);
		addView(view);  
		isRemove = false;
	}
	
	public void setIsRemove(boolean b) {
		isRemove = b;
	}
	
	public void setText(String text) {
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(text);
	}

	public void onAnimationEnd() {
		Log.v("test", "isRemove=" + isRemove);
		if (isRemove) {
			// The removal is posted 5 ms later on a Handler bound to the calling thread's looper.
			new Handler().postDelayed(new Runnable()
			{
				public void run() {
					Log.v("test", "remove tab");
					for (int i=0; i<mContext.getTabHost().getTabWidget().getTabCount(); i++)
				     	  mContext.getTabHost().getTabWidget().getChildAt(i).clearAnimation();
					 // The index is taken before the tabs are cleared, while this view is still a
					 // child of the tab widget.
					 int index = mContext.getTabHost().getTabWidget().indexOfChild(TabView.this);  
					 mContext.getTabHost().setCurrentTab(0);  
					 mContext.getTabSpecs().remove(index);  
					 // The host is cleared and every remaining spec is added back in order with
					 // its click handler, so the removed spec no longer appears.
					 mContext.getTabHost().clearAllTabs();   
			         for (int i=0;i<mContext.getTabSpecs().size();i++)  
			         {  
			        	  mContext.getTabHost().addTab(mContext.getTabSpecs().get(i));
			        	  mContext.initTabWidgetOnClick(i);
			         }
			         mContext.changeTabSize();
			         // Keeps the same index when a tab now sits there; removing the last tab, e.g.
			         // index 2 of 3, selects index 1 instead.
			         if(index<mContext.getTabHost().getTabWidget().getTabCount()){        		  
			              mContext.getTabHost().setCurrentTab(index);  
			              mContext.scrollToTab(index, false);
			         }else           	  
			         {  
			        	  mContext.getTabHost().setCurrentTab(index-1);  
			        	  mContext.scrollToTab(index-1, false);
			         }
				}
			}, 5);
		}
	}
	
}
