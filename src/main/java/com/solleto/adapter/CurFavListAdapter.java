/*
 * Shows a list of string maps as rows, each with a book name, a domain and a button that opens
 * MyFavoriteActivity for that row's username. Rows are recycled through a holder kept in each
 * view's tag, and the holder finds its child views lazily on first use. The row count is taken
 * once in the constructor.
 */
package com.solleto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.solleto.MyFavoriteActivity;
import com.solleto.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CurFavListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	

	private Context mContext;
	
	private List<Map<String, String>> mList = new ArrayList<Map<String,String>>();
	
	/**
	 * Set only in the constructor, so items added to or removed from the list later are not
	 * reflected in getCount.
	 */
	private int len;
	
	public CurFavListAdapter(Context context,List<Map<String, String>> list) {
		this.mContext = context;
		inflater= (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mList = list;
		len = mList.size();
	}

	@Override
	public int getCount() {
		return len;
	}

	@Override
	public Map<String, String> getItem(int position) {
		// A position past the captured length gives null instead of throwing, and getView then
		// shows a blank row.
		return position > (len-1)?null:mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CurFavWrapper curFavWrapper;
		// Inflate only when no recycled view is offered; the holder goes into the tag so a reused
		// row skips its view lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.curfavlist_item,
					parent, false);
			curFavWrapper = new CurFavWrapper(convertView);
			convertView.setTag(curFavWrapper);
		} else {
			curFavWrapper = (CurFavWrapper) convertView.getTag();
		}
		
		final Map<String,String> fav = getItem(position);
		if(fav != null){
			curFavWrapper.getName().setText(fav.get("bookname"));
			curFavWrapper.getDomain().setText(fav.get("domain"));
			// The listener is replaced on every bind and captures this position's map, so a
			// recycled row opens the entry it now shows.
			curFavWrapper.getGoToFav().setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext,MyFavoriteActivity.class);
					intent.putExtra("username", fav.get("username"));
					mContext.startActivity(intent);	
				}
			});
		}else{
			// Clear the text and the listener so a recycled row keeps nothing from the entry it
			// showed before.
			curFavWrapper.getName().setText("");
			curFavWrapper.getDomain().setText("");
			curFavWrapper.getGoToFav().setOnClickListener(null);
		}
		return convertView;

	}

	private class CurFavWrapper {
		private TextView tvName;
		private TextView tvDomain;
		private Button btnGoToFav;
		
		
		private View view;

		public CurFavWrapper(View view) {
			this.view = view;
		}
		
		public TextView getName(){
			// The lookup runs once per row view, and the result is cached for later binds.
			if(tvName == null){
				tvName = (TextView) view.findViewById(R.id.bookname);
			}
			return tvName;
			
		}

		public TextView getDomain(){
			if(tvDomain == null){
				tvDomain = (TextView) view.findViewById(R.id.domain);
			}
			return tvDomain;
			
		}

		public Button getGoToFav(){
			if(btnGoToFav == null){
				btnGoToFav = (Button) view.findViewById(R.id.gotoFav);
			}
			return btnGoToFav;
			
		}
	}
}
