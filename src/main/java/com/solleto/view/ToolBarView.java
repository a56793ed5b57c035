/*
 * A floating toolbar of five buttons that a caller places into a RelativeLayout and later removes.
 * Each button forwards its click to the matching method of the single listener set through
 * setOnClickListener, and clicks are ignored while no listener is set. showAtLocation must run
 * before dismiss, since dismiss removes the view from the parent saved there; showing records
 * which of the two ran last.
 */
package com.solleto.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solleto.R;

/**
 * 自定义的ToolBar，按钮点击通过内部的OnClickListener回调
 * 
 *
 */
public class ToolBarView extends LinearLayout {

	private boolean showing;
	
	private View view;
	
	private Button btnRead;
	
	private Button btnDownlist;
	
	private Button btnDown;
	
	private Button btnAddFav;
	
	private Button btnBack;
	
	/**
	 * This is the nested abstract OnClickListener, not View.OnClickListener, so callers must
	 * implement all five callbacks.
	 */
	private OnClickListener listener;
	
	/**
	 * Saved by showAtLocation so dismiss knows which layout to remove the toolbar from.
	 */
	private RelativeLayout mParent;
	
	public ToolBarView(Context context) {
		super(context);
		
		view = LayoutInflater.from(context).inflate(R.layout.toolbar_layout, null);
		addView(view);
		
		btnRead = (Button)view.findViewById(R.id.btnread);
		btnRead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickRead();
				}
			}
		});
		
		btnDownlist = (Button)view.findViewById(R.id.btndownlist);
		btnDownlist.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickDownlist();
				}
			}
		});
		
		btnDown = (Button)view.findViewById(R.id.btndown);
		btnDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickDown();
				}
			}
		});
		
		btnAddFav = (Button)view.findViewById(R.id.btnaddfav);
		btnAddFav.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickAddFav();
				}
			}
		});
		
		btnBack = (Button)view.findViewById(R.id.btnback);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickBack();
				}
			}
		});
	}
	
	public void showAtLocation(RelativeLayout parent, int align, int x, int y) {
		mParent = parent;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// align serves both as the RelativeLayout rule and to pick which margins take x and y:
		// ALIGN_PARENT_RIGHT with x=10, y=20 gives right margin 10 and top margin 20, while any
		// other value gets no margins.
		lp.addRule(align);
		switch (align) {
			case RelativeLayout.ALIGN_PARENT_RIGHT: 
				lp.setMargins(0, y, x, 0);
				break;
			case RelativeLayout.ALIGN_PARENT_LEFT:
			case RelativeLayout.ALIGN_PARENT_TOP:
				lp.setMargins(x, y, 0, 0);
				break;
			case RelativeLayout.ALIGN_PARENT_BOTTOM:
				// Bottom alignment measures y up from the parent's bottom edge instead of down
				// from the top.
				lp.setMargins(x, 0, 0, y);
				break;
		}
		parent.addView(this, lp);
		showing = true;
	}
	
	public void dismiss() {
		mParent.removeView(this);
		showing = false;
	}
	
	public boolean isShowing() {
		return showing;
	}
	
	/**
	 * Subclasses must implement all five callbacks, one for each toolbar button.
	 */
	public static abstract class OnClickListener {
		public abstract void onClickRead();
		
		public abstract void onClickDownlist();
		
		public abstract void onClickDown();
		
		public abstract void onClickAddFav();
		
		public abstract void onClickBack();
		
	}
	
	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}
}
