/*
 * A RelativeLayout that keeps the list adapter passed to setAdapter in a field and defines no
 * other behaviour.
 */
package com.solleto.view;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

/**
 * 基于RelativeLayout的网格视图，目前只保存传入的适配器。
 */
public class MyGridView  extends RelativeLayout{

	private ListAdapter adapter;
	public MyGridView(Context context) {
		super(context);
	}

	
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		
	}

}
