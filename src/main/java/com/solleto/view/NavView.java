/*
 * Builds the browser's start page from the nav layout: a two-column grid of saved URL favorites
 * ending in an add cell, a history list of up to 20 bookmarks, and a paged ranking list fetched
 * over the network. Favorites and bookmarks are read synchronously from their operation classes.
 * The ranking is fetched on worker threads that replace curFavlist and then message the handler,
 * which rebuilds that list and resets the refresh and more controls. Grid and list heights are set
 * by hand from item counts at a fixed 50dp per row. Grid clicks go to the outside OnClickListener
 * or start activities for result with REQUEST_ADD_NAV or REQUEST_NAV_OP.
 */
package com.solleto.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.solleto.AddNavActivity;
import com.solleto.DuimuActivity;
import com.solleto.NavOpActivity;
import com.solleto.R;
import com.solleto.ReadActivity;
import com.solleto.adapter.CurFavListAdapter;
import com.solleto.adapter.NavListAdapter;
import com.solleto.favorite.BookFavorite;
import com.solleto.favorite.FavoriteCloudClient;
import com.solleto.operaction.BookMarkOperation;
import com.solleto.operaction.UrlFavoriteOperation;
import com.solleto.pojo.BookMark;
import com.solleto.pojo.UrlFavorite;
import com.solleto.util.DisplayUtil;
import com.solleto.util.HttpUtil;
import com.solleto.util.TispToastFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 *浏览器的导航页面。包括收藏夹的动态网页和书签的记录。
 */
public class NavView extends LinearLayout {

	/**
	 * Request codes passed to startActivityForResult so the hosting activity can tell the add
	 * result from the operation result.
	 */
	public static final int REQUEST_ADD_NAV = 0;
	public static final int REQUEST_NAV_OP = 1;
	
	/**
	 * Grid positions below the last cell index straight into this list, so it must be reloaded
	 * whenever the grid adapter is rebuilt from it.
	 */
	private List<UrlFavorite> urlFavs;
	
	/**
	 * Current ranking page: refresh resets it to 1 and "more" adds 1, and each load asks for
	 * page*10 items; the handler hides the more bar once it reaches 5.
	 */
	private int page=1;
	
	/**
	 * Trimmed to at most 20 entries; history row i shows and opens entry i.
	 */
	private List<BookMark> bmList;
	
	private Context mContext;
	
	private ListView lvLastRead;
	
	private ListView lv;
	private GridView gv;
	
	private OnClickListener listener;
	
	/**
	 * Replaced by worker threads in loadCurrentFav and read on the handler's thread when the list
	 * is rebuilt or clicked.
	 */
	private ArrayList<BookFavorite> curFavlist;
	
	/**
	 * Created in the constructor, so its messages run on the thread that built this view.
	 */
	private Handler handler;
	
	private ProgressBar refreshBar,moreProgressBar;
	private Button btnRefresh,btnMore;
	
	private RelativeLayout moreBar;
	 
	@SuppressWarnings("deprecation")
	public NavView(Context context) {
		
		super(context);
		mContext = context;
		
		// The context must be an Activity, since its inflater is used; the layout is inflated
		// without a parent and added just below.
		ViewGroup nav = (ViewGroup)((Activity)context).getLayoutInflater().inflate(R.layout.nav, null);
		
		//把nav的布局添加进来
		this.addView(nav,LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		
		gv = (GridView)nav.findViewById(R.id.gvnav);
		
		// Must run before getData, which iterates urlFavs.
		loadFavs();
		NavListAdapter adapter = new NavListAdapter(context, 
				getData(), gv);
		
		gv.setAdapter(adapter);
		// Two columns, matching the row count that setGridViewHeightBasedOnChildren derives.
		gv.setNumColumns(2);
		
		gv.setOnItemLongClickListener(navLongClickListener);
		gv.setOnItemClickListener(navClickListener);
		// Runs after setAdapter because the height is computed from the adapter's count.
		setGridViewHeightBasedOnChildren(gv);
		
		//这一部分是历史记录初始化
		lv = (ListView)nav.findViewById(R.id.lvhistory);
		
		// Fills bmList before getLvData turns it into row labels.
		loadBookMarks();
	    
	     ArrayAdapter<String> lvAdapter = new ArrayAdapter<String>(context, R.layout.his_item, R.id.text, getLvData());
	     
	     lv.setAdapter(lvAdapter);
	     lv.setOnItemClickListener(hisClickListener);
	     
	     TabHost host = (TabHost)nav.findViewById(R.id.tabs);
	     // setup() is required before addTab on a TabHost that is not hosted by a TabActivity.
	     host.setup();  
	     host.addTab(host.newTabSpec("t1")  
	             .setIndicator(LayoutInflater.from(mContext).inflate(R.layout.nav_tab_item,null))  
	             .setContent(R.id.content));  
	     host.addTab(host.newTabSpec("t2")  
	             .setIndicator(LayoutInflater.from(mContext).inflate(R.layout.nav_tab_item_right,null))  
	             .setContent(R.id.lvhistory));
	     // Opens on the history tab when there is at least one bookmark, otherwise on the
	     // favorites tab.
	     if(bmList.size()>0)
	     host.setCurrentTab(1);
	     else host.setCurrentTab(0);
	     lvLastRead = (ListView)nav.findViewById(R.id.lvlastread);
	     lvLastRead.setOnItemClickListener(curFavClickListener);
	     handler=new Handler()
			{
				public void handleMessage(Message msg) {
					// Rebuilds the ranking adapter from the latest curFavlist, resizes the list,
					// and restores both buttons from their loading state.
					CurFavListAdapter sAdapter = new CurFavListAdapter(mContext, getCurrentFavData());
					lvLastRead.setAdapter(sAdapter);
					setListViewHeightBasedOnChildren(lvLastRead);
					btnRefresh.setVisibility(View.VISIBLE);
					refreshBar.setVisibility(View.GONE);
					btnMore.setText("查看更多");
					moreProgressBar.setVisibility(View.GONE);
					// With page 5 at most 50 items have been requested, and the more bar is hidden
					// from then on.
					if(page>=5)
					moreBar.setVisibility(View.GONE);
					else moreBar.setVisibility(View.VISIBLE);
					}
				
			};
		     // Fetches the ranking list off the main thread, once the handler is in place; the
		     // handler then builds the list adapter on the thread that built this view.
		     new Thread(){
					public void run() {
						loadCurrentFav(true);
						handler.sendEmptyMessage(0);
					}
				}.start();
			
			btnRefresh = (Button)nav.findViewById(R.id.btnRefresh);
			refreshBar = (ProgressBar)nav.findViewById(R.id.refreshBar);
			refreshBar.setVisibility(View.GONE);
			
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Without a network the buttons stay as they are and only a toast is shown.
					if (HttpUtil.isNetworkAvailable(mContext)) {
					btnRefresh.setVisibility(View.GONE);
					refreshBar.setVisibility(View.VISIBLE);
					new Thread(){
						public void run() {
							// Resetting to page 1 means a refresh asks for 10 items again.
							page=1;
							loadCurrentFav(true);
							handler.sendEmptyMessage(0);
						}
					}.start();
					}else {
						TispToastFactory.getToast(mContext, "请检查网络是否连接").show();
					}
				}
			});
			
			// Looked up through this view, which contains nav after addView.
			btnMore = (Button)findViewById(R.id.more);
			btnMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (HttpUtil.isNetworkAvailable(mContext)) {
						btnMore.setText("");
						moreProgressBar.setVisibility(View.VISIBLE);
						new Thread(){
							public void run() {
								// Page goes up before loading, e.g. from 2 to 3, so 30 items are
								// requested in one call rather than the next 10.
								page=page+1;
								loadCurrentFav(false);
								handler.sendEmptyMessage(0);
							}
						}.start();
					}else{
						TispToastFactory.getToast(mContext, "请检查网络是否连接").show();
					}
				}
			});
			
			moreProgressBar = (ProgressBar)findViewById(R.id.moreprogress);
			moreBar = (RelativeLayout)findViewById(R.id.more_bar);
	}
	
	/**
	 * 长按导航项（最后的添加项除外）时打开导航操作页面
	 */
	private AdapterView.OnItemLongClickListener navLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returning false for the add cell leaves the long press unconsumed.
			if(position==gv.getCount()-1)return false;
			Intent intent = new Intent(mContext, NavOpActivity.class);
			// Passes the favorite's id so the operation page knows which entry to act on.
			intent.putExtra("NavId", urlFavs.get(position).getId());
			//用startActivityForResult启动，返回结果按requestCode区分
			((Activity) mContext).startActivityForResult(intent, REQUEST_NAV_OP);
			return true;
		}
		
	};
	
	private AdapterView.OnItemClickListener navClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			//+号表示添加
			if (position==gv.getCount()-1) {
				Intent intent = new Intent(mContext, AddNavActivity.class);
				((Activity) mContext).startActivityForResult(intent, REQUEST_ADD_NAV);
			} else {
				// Ordinary cells hand their URL to the outside listener; with no listener set the
				// click does nothing.
				String url = urlFavs.get(position).getUrl();
				
				if (listener!=null) {
					listener.onClick(url);
				}
			}
		}
	};
	
	private AdapterView.OnItemClickListener hisClickListener= new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			BookMark bm = bmList.get(position);
			// Opens the reader with the bookmark itself as the extra, without changing the history
			// list.
			if( bm != null){
			Intent intent = new Intent(mContext, ReadActivity.class);
			intent.putExtra("bookmark", bm);
			mContext.startActivity(intent);
			}
		}
	};
	
	private AdapterView.OnItemClickListener curFavClickListener=new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			BookFavorite cur = curFavlist.get(position);
			if( cur != null){
				Intent intent = new Intent(mContext, DuimuActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing DuimuActivity in the task, clearing
				// activities above it and delivering goUrl to it instead of starting another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("goUrl", cur.getPageUrl());
				mContext.startActivity(intent);
				}
		}
	};
	
	/**
	 * 重新加载
	 */
	public void reload() {
		// Re-queries favorites and rebuilds the grid adapter, then resizes the grid to the new
		// count.
		loadFavs();
		NavListAdapter adapter = new NavListAdapter(mContext, getData(), gv);
		gv.setAdapter(adapter);
		setGridViewHeightBasedOnChildren(gv);
	}
	
	/**
	 * 重新加载书签
	 */
	public void reloadHistory(){
		
		 // Re-queries and trims bookmarks, then swaps in a new adapter; the selected tab is not
		 // changed.
		 loadBookMarks();
		 
		 ArrayAdapter<String> lvAdapter = new ArrayAdapter<String>(mContext, R.layout.his_item, R.id.text, getLvData());
	     lv.setAdapter(lvAdapter);
	}
	
	/**
	 * 加载导航收藏
	 */
	private void loadFavs() {
		UrlFavoriteOperation urlFavoriteOperation = new UrlFavoriteOperation(mContext);
		urlFavs = urlFavoriteOperation.queryAll();
	}
	
	/**
	 * 加载历史记录，最多保留20条
	 */
	private void loadBookMarks(){
		BookMarkOperation bmOp = new BookMarkOperation(mContext);
		// Type 0 selects which bookmarks count as history.
		bmList =  bmOp.queryByType(0);
		// Drops entries from the end, so 25 results keep the first 20 in query order.
		while (bmList.size() > 20) {
			bmList.remove(bmList.size() - 1);
		}
	}
	
	/**
	 * 加载当前网站排行
	 */
	private void loadCurrentFav(boolean isrefresh){
		// The item count grows with page, e.g. page 3 requests 30; isrefresh is passed through to
		// the cloud client unchanged.
		curFavlist=FavoriteCloudClient.getCurrentFavorite(mContext, page*10,isrefresh);
	}
	
	/**
	 * 获得收藏夹中的数据
	 * @return
	 */
	private List<NavListAdapter.ImageAndText> getData() {

		List<NavListAdapter.ImageAndText> data = new ArrayList<NavListAdapter.ImageAndText>();
		for (UrlFavorite fav : urlFavs) {
			// Icon, name and URL are taken in urlFavs order so grid positions line up with urlFavs
			// indexes.
			NavListAdapter.ImageAndText nav = new NavListAdapter.ImageAndText(fav.getIcon(),fav.getName(),fav.getUrl()) ;
			data.add(nav);
		}
		
		return data;
	}
	
	/**
	 * 获得历史记录列表的数据
	 * @return
	 */
	private String[] getLvData(){
		
		String[] data = new String[bmList.size()];
		for (int i=0;i<bmList.size();i++){
			// Each row reads as the book name and the chapter name separated by a space.
			data[i]=bmList.get(i).getBookName()+" "+bmList.get(i).getChapterName();
		}
		return data;
	}
	
	/**
	 * 获得当前收藏夹数据
	 * @return
	 */
	private List<Map<String,String>> getCurrentFavData(){
		
		List<Map<String,String>> rst = new ArrayList<Map<String,String>>();
		for(int i=0;i<curFavlist.size();i++){
			Map<String,String> m = new HashMap<String,String>();
			m.put("bookname", curFavlist.get(i).getContent().getName());
			m.put("username", curFavlist.get(i).getUserName());
			// Stays empty when the page URL cannot be parsed, so the row still gets a domain
			// entry.
			String domain = "";
			try {
				domain = new URI(curFavlist.get(i).getPageUrl()).getHost();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// The keys bookname, username and domain are the names CurFavListAdapter is given for
			// each row.
			m.put("domain", "来自"+domain);
			rst.add(m);
		}
		return rst;
	}
	
	/**
	 * 自定义一个内部类点击事件
	 */
	public interface OnClickListener {
		/**
		 * Receives the URL of a tapped favorite cell; the add cell never reaches it.
		 */
		public void onClick(String url);
	}
	
	/**
	 * 设置点击事件
	 * @param listener
	 */
	public void setClickListener(OnClickListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 根据当前内容重新设置listView高度
	 * @param listView
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) { 
        // 获取ListView对应的Adapter 
		ListAdapter listAdapter = listView.getAdapter();  
        if (listAdapter == null) { 
            return; 
        } 
 
        int totalHeight = 0; 
        // Row content is never measured; every item is taken as 50dp converted to pixels.
        for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目  
            totalHeight += DisplayUtil.dip2px(mContext, 50);   // 每项固定按50dp计算  
        } 
 
        ViewGroup.LayoutParams params = listView.getLayoutParams(); 
        // Every row counts as 50dp whatever its content, e.g. 4 items give 200dp in pixels plus 3
        // divider heights; an empty list is 0 high.
        params.height = totalHeight +  listView.getDividerHeight() * Math.max(listAdapter.getCount() - 1, 0);  // listView.getDividerHeight()获取子项间分隔符占用的高度  
        // 最后再加上分隔符的高度  
        // params.height最后得到整个ListView完整显示需要的高度  
        listView.setLayoutParams(params); 
    } 
	
	/**
	 * 根据当前网址内容设置gridView高度
	 * @param gridView
	 */
	public void setGridViewHeightBasedOnChildren(GridView gridView) { 
        // 获取GridView对应的Adapter 
		ListAdapter listAdapter = gridView.getAdapter();  
        if (listAdapter == null) { 
            return; 
        } 
        
        
        int totalHeight = 0; 
        // Rows for two columns round up, e.g. 5 items give 2 plus 1 for the odd item, so 3 rows.
        int verticalNum = listAdapter.getCount()/2;
        if(listAdapter.getCount()%2==1)verticalNum=verticalNum+1;
        for (int i = 0; i < verticalNum; i++) { // verticalNum为两列排列时的行数  
            totalHeight += DisplayUtil.dip2px(mContext, 50);   // 每行固定按50dp计算  
        } 
        ViewGroup.LayoutParams params = gridView.getLayoutParams(); 
        // Adds one pixel per row to the 50dp rows, e.g. 3 rows give 150dp in pixels plus 3.
        params.height = totalHeight + verticalNum;
        gridView.setLayoutParams(params); 
        
        
    } 
	
}
