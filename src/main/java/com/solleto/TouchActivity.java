/*
 * A browser-style screen that treats a header bar, two side panels and the current tab's web page
 * as one scrollable surface driven by a single virtual position (scrollX, scrollY). scrollTo
 * clamps that position and splits it among paneY (which slides the header), paneX (which reveals a
 * side panel) and the page or navView itself. MyRelativeLayout intercepts touches, remaps their
 * coordinates and feeds a GestureDetector whose SampleGuest listener drags the position directly
 * or starts a Scroller fling. scrollFinished snaps the position to panel edges after a drag,
 * fling, key press or zoom. A TabHost builds one MyWebView per tab through createTabContent, and
 * updateLayout, scrollTo and the gesture code all use webView, which is only assigned in
 * createTabContent and onTabChanged.
 */
package com.solleto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TabHost;

import com.solleto.help.Help;
import com.solleto.util.DisplayUtil;
import com.solleto.util.ScreenUtil;
import com.solleto.view.NavView;
import com.solleto.view.TabView;
import com.solleto.view.ToolBarView;

import java.util.ArrayList;

/**
 * Serves as the TabHost's content factory, so each added tab's page comes from createTabContent,
 * and as its change listener, so the scroll state follows the selected page.
 */
public class TouchActivity extends Activity implements TabHost.TabContentFactory,TabHost.OnTabChangeListener{
	
	/**
	 * Fling animator; MyRelativeLayout.computeScroll reads its current position each frame and
	 * passes it through scrollTo.
	 */
	private Scroller mScroller;
	/*The current scrollX of webView*/
	private int scrollX;
	/*The current scrollY of webView*/
	private int scrollY;
	/*The mainLayout form xml,it has Relativelayout, lefter,righter,header,content,btnToolbar*/
	private RelativeLayout parent;
	/*3 views: header,lefter,righter and we need to shift the location ,so we make a paneX and paneY for them.*/
	private MyRelativeLayout paneX;
	/**
	 * Holds the header above the content; scrolling it vertically by up to the header height
	 * slides the header off screen.
	 */
	private RelativeLayout paneY;
	/*The content webView's parent */
	private View content;
	/*the header include address bar and tabs*/
	private View header;
	/*the lefter*/
	private View lefter;
	/*the righter*/
	private View righter;
	/*the parent relativeLayout's layoutParams*/
	private RelativeLayout.LayoutParams lpContent;
	/**
	 * These parameter objects are kept and mutated in place by updateLayout, then applied by
	 * requestLayout.
	 */
	private RelativeLayout.LayoutParams lpHeader;
	private RelativeLayout.LayoutParams lpLeft;
	private RelativeLayout.LayoutParams lpRight;
	/*Button that shows or hides the toolbar popup*/
	protected Button btnToolbar;
	/*The toolbar popup with the menu*/
	protected ToolBarView toolbar;
	/*The navView indicater*/
	protected NavView navView;
	/*Handler to process the event*/
	public Handler mHandler;
	/**
	 * Message codes for mHandler: SCROLL_FINISHED snaps the position, while ZOOM_FINISHED first
	 * re-reads the page's own offsets and then snaps.
	 */
	private static final int SCROLL_FINISHED=0;
	private static final int ZOOM_FINISHED=1;
	public static final String BLANK_URL = "about:blank";
	private TabHost tabs;
	/**
	 * Only incremented in addTab and reset in onCreate, so tags "tab_1", "tab_2" and so on are not
	 * reused.
	 */
	private int tabindex;
	/**
	 * Kept in the same order as the TabWidget's children; setTabName relies on a getTabIndex
	 * result being valid for both lists.
	 */
	private ArrayList<TabHost.TabSpec> specs;
	/*every tab's page, destroyed with the activity*/
	private ArrayList<MyWebView> webViews=new ArrayList<MyWebView>();
	private HorizontalScrollView tabScroller;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any tab's WebView exists so cookie syncing has an instance.
        CookieSyncManager.createInstance(getApplicationContext());
        // Must precede setContentView, or the platform rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        mScroller=new Scroller(TouchActivity.this);
        scrollX=0;
        scrollY=0;
        parent=(RelativeLayout)this.findViewById(R.id.parent);
        lefter=this.findViewById(R.id.leftview);
        righter=this.findViewById(R.id.rightview);
        header=this.findViewById(R.id.headview);
        content=this.findViewById(R.id.contentview);
        btnToolbar=(Button) this.findViewById(R.id.btntoolbar);
        btnToolbar.setVisibility(View.GONE);
        btnToolbar.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles the popup and swaps the button background to match its state.
				if(toolbar.isShowing()){
					toolbar.dismiss();
					btnToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_toolbar));
				}else{
					toolbar.showAtLocation(parent, RelativeLayout.ALIGN_PARENT_BOTTOM, DisplayUtil.dip2px(TouchActivity.this, 100), DisplayUtil.dip2px(TouchActivity.this, 80));
					btnToolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_toolbar_click));
					Help.getInstance("menu_click", TouchActivity.this).show();
				}
			}
        });
        // The params are read from the inflated XML before the views are detached, so their layout
        // rules survive the rebuild.
        lpLeft=(RelativeLayout.LayoutParams) lefter.getLayoutParams();
        lpRight=(RelativeLayout.LayoutParams) righter.getLayoutParams();
        lpHeader=(RelativeLayout.LayoutParams) header.getLayoutParams();
        // Height 0 is a placeholder; updateLayout sets the real size and margins once the parent
        // has been measured.
        lpContent=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,0);
        lpContent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // A view can have only one parent, so every view is detached before the tree is rebuilt as
        // parent > paneX (lefter, paneY, righter) > paneY (header, content).
        parent.removeView(header);
        parent.removeView(lefter);
        parent.removeView(righter);
        parent.removeView(content);
        parent.removeView(btnToolbar);
        paneY=new RelativeLayout(TouchActivity.this);
        paneY.addView(header,lpHeader);
        paneY.addView(content,lpContent);
        paneX=new MyRelativeLayout(TouchActivity.this);
        paneX.addView(lefter,lpLeft);
        paneX.addView(paneY, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        paneX.addView(righter,lpRight);
        parent.addView(paneX,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        // Added last so it draws above paneX.
        parent.addView(btnToolbar);
        mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case SCROLL_FINISHED:
						scrollFinished();
						break;
					case ZOOM_FINISHED:
						zoom();
						scrollFinished();
						break;
				}
			}
        };
        tabs=(TabHost)this.findViewById(R.id.tabs);
        // Required before adding tabs when the TabHost is found by id rather than through a
        // TabActivity.
        tabs.setup();
        tabs.setOnTabChangedListener(this);
        specs=new ArrayList<TabHost.TabSpec>();
		tabindex=0;
        tabScroller=(HorizontalScrollView)this.findViewById(R.id.tabscroll);
        toolbar=new ToolBarView(TouchActivity.this);
        navView=new NavView(TouchActivity.this);
        ((RelativeLayout)content).addView(navView,RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        navView.setVisibility(View.GONE);
    }
	
	/**
	 * Sizes are only known once the window is shown, so the layout is recomputed whenever focus
	 * changes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateLayout();
	}
	
	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		
	}

	/**
	 * Makes content as tall and wide as parent and pushes it down by the header height, with a
	 * matching negative bottom margin, so paneY can scroll the header away above it.
	 */
	protected void updateLayout(){
		int webViewWidth=getContentWidth();
		lpRight.topMargin=header.getHeight();
		lpLeft.topMargin=header.getHeight();
		lpContent.topMargin=header.getHeight();
		lpContent.bottomMargin=-header.getHeight();
		lpContent.height=parent.getHeight();
		lpContent.width=parent.getWidth();
		lpHeader.width=parent.getWidth();
		// While scrollX is within the page range, the header sits in paneY and scrolls vertically;
		// while a side panel shows, it is moved into parent so it stays put instead of sliding
		// sideways with paneX.
		if(scrollX>=0&&scrollX<=webViewWidth){
			parent.removeView(header);
			if(paneY.indexOfChild(header)<0){
				header.setBackgroundResource(0);
				paneY.addView(header,lpHeader);
			}
		}else{
			paneY.removeView(header);
			if(parent.indexOfChild(header)<0){
				parent.addView(header,lpHeader);
			}
		}
		// navView fills the space under the header.
		navView.getLayoutParams().height=parent.getHeight()-lpHeader.height;
		webView.requestLayout();
	}
	/**
	 * Clamps x to [-lefterWidth, contentWidth+righterWidth] and y to [0,
	 * contentHeight+headerHeight], then divides the position among the panes. Example with a 60 px
	 * header: scrollY 100 scrolls paneY by 60 and the page by 40. With a 200 px left panel,
	 * scrollX -150 scrolls paneX to -150 and leaves the page at x 0. With a content width of 800,
	 * scrollX 900 scrolls paneX by 100 and the page to 800.
	 */
	protected void scrollTo(int x,int y){
		int webViewWidth=getContentWidth();
		int webViewHeight=getContentHeight();
		int headerHeight=header.getHeight();
		int lefterWidth=lefter.getWidth();
		int righterWidth=righter.getWidth();
		scrollX=x;
		scrollY=y;
		if(scrollX<-lefterWidth){
			scrollX=-lefterWidth;
		}
		if(scrollX>=righterWidth+webViewWidth){
			scrollX=righterWidth+webViewWidth;
		}
		if(scrollY<0){
			scrollY=0;
		}
		if(scrollY>=webViewHeight+headerHeight){
			scrollY=webViewHeight+headerHeight;
		}
		//处理y
		int sx=0;
		int sy=0;
		//计算content的scrollTo位置
		if(scrollY<header.getHeight()){
			paneY.scrollTo(0, scrollY);
			sy=0;
		}else{
			paneY.scrollTo(0, header.getHeight());
			sy=scrollY-header.getHeight();
		}
		//处理x
		if(scrollX<0){
			paneX.scrollTo(scrollX, 0);
			sx=0;
		}else if(scrollX>=0&&scrollX<=webViewWidth){
			paneX.scrollTo(0, 0);
			sx=scrollX;
		}else{
			paneX.scrollTo(scrollX-webViewWidth, 0);
			sx=webViewWidth;
		}
		//webview或者navview滚动
		if(navView.getVisibility()==View.GONE){
			webView.scrollTo(sx, sy);
		}else{
			navView.scrollTo(sx, sy);
		}
	}
	/**
	 * Snaps a partly open side panel fully open or shut; positions inside the page range are left
	 * unchanged. Example with 200 px panels and a content width of 800: -60 is past a quarter of
	 * the left panel (-50), so it opens to -200, while -40 closes to 0; 900 is within three
	 * quarters of the right panel (up to 950), so it closes to 800, while 960 opens to 1000.
	 */
	private void scrollFinished(){
		int webViewWidth=getContentWidth();
		int lefterWidth=lefter.getWidth();
		int righterWidth=righter.getWidth();
		if(scrollX<-lefterWidth/4){
			scrollX=-lefterWidth;
			Help.getInstance("left", TouchActivity.this).show();
		}else if(scrollX>=-lefterWidth/4&&scrollX<0){
			scrollX=0;
		}else if(scrollX>webViewWidth&&scrollX<=righterWidth*3/4+webViewWidth){
			scrollX=webViewWidth;
		}else if(scrollX>righterWidth*3/4+webViewWidth){
			scrollX=webViewWidth+righterWidth;
			Help.getInstance("right", TouchActivity.this).show();
		}
		// scrollTo applies the snapped value, and updateLayout then moves the header to the right
		// parent for the new x.
		scrollTo(scrollX, scrollY);
		updateLayout();
	}
	/**
	 * After a pinch or double-tap zoom, the page's own offsets become the truth; the header height
	 * is added because the virtual y includes the header span, so the header ends up hidden.
	 */
	private void zoom(){
		scrollX=webView.getHorizontalScrollOffset();
		scrollY=webView.getVerticalScrollOffset()+header.getHeight();
	}
	/**
	 * Destroys every page that createTabContent made.
	 */
	@Override
	public void finish() {
		super.finish();
		for(MyWebView view:webViews){
			view.destroy();
		}
	}
    //ViewGroup it has lefter,content,and righter.
    class MyRelativeLayout extends RelativeLayout{
    	/*the last x y*/
    	int lastX;
		/**
		 * lastX and lastY hold the previous ACTION_DOWN position for double-tap detection.
		 */
		int lastY;
		/*On multiTouch*/
		MotionEvent multiTouchPointer=null;
		/*set touchMode*/
		int touchMode=0;
		/*get the touch lastTouchTime*/
		long lastTouchTime=0;
		/*It is a Doubleclick event*/
		boolean isDoubleClick=false;
		private GestureDetector gestureDetector;
		/**
		 * Set by onInterceptTouchEvent on each ACTION_DOWN; false lets the gesture reach the child
		 * under the finger (a side panel or the header), true makes this layout handle it.
		 */
		boolean isHandle=true;
		boolean isDispatch=false;
		/*whether intercept the event*/
		boolean isIntercept=true;
		MotionEvent interceptEvent;
    	
		
		public MyRelativeLayout(Context context) {
			super(context);
			GestureDetector.OnGestureListener gestureListener=new SampleGuest(this);
			gestureDetector=new GestureDetector(gestureListener);
		}
		
		/**
		 * Runs during drawing; while a fling is active, it pushes the Scroller position into the
		 * activity and invalidates to request the next frame, stopping once computeScrollOffset
		 * returns false.
		 */
		@Override
		public void computeScroll() {
			if(mScroller.computeScrollOffset()){
				TouchActivity.this.scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				invalidate();
			}
		}
    	/**
    	 * Any key event schedules a snap 150 ms later; returning false lets normal key handling
    	 * continue.
    	 */
    	@Override
    	public boolean dispatchKeyEventPreIme(KeyEvent event) {
    		mHandler.sendEmptyMessageDelayed(SCROLL_FINISHED, 150);
    		return false;
    	}
    	@Override
    	protected void onLayout(boolean changed, int l, int t, int r, int b) {
    		super.onLayout(changed, l, t, r, b);
    	}
    	/**
    	 * Remaps screen coordinates into page coordinates. Example: with the left panel open by
    	 * 150 (scrollX -150), a touch at x 300 becomes 150. With a content width of 800 and
    	 * scrollX 900, x gains 100. With a 60 px header and scrollY 20, y loses 40.
    	 */
    	@Override
    	public boolean onTouchEvent(MotionEvent event) {
    		boolean ret=false;
    		if(isHandle){
	    		MotionEvent e=null;
	    		float x=0,y=0;
	    		//处理x
	    		if(scrollX<0){
	    			x=event.getX()+scrollX;
	    		}else if(scrollX>(webView.getContentWidth()>0?webView.getContentWidth():0)){
	    			x=event.getX()+scrollX-(webView.getContentWidth()>0?webView.getContentWidth():0);
	    		}else{
	    			x=event.getX();
	    		}
	    		//处理y
	    		if(scrollY<header.getHeight()){
	    			y=event.getY()-header.getHeight()+scrollY;
	    		}else{
	    			y=event.getY();
	    		}
	    		// A copy is remapped so the original event still reaches the gesture detector in
	    		// screen coordinates.
	    		e=MotionEvent.obtain(event);
	    		e.setLocation(x, y);
	    		switch(event.getAction()){
		    		case MotionEvent.ACTION_DOWN:
						//检查双击
						if(event.getEventTime()-lastTouchTime<500&&Math.sqrt(Math.pow((int) event.getX()-lastX, 2)+Math.pow((int) event.getY()-lastY, 2))<50){
							touchMode=2;
						}else{
							touchMode=0;
						}
						lastTouchTime=event.getEventTime();
						lastX=(int) event.getX();
						lastY=(int) event.getY();
						isDoubleClick=false;
		    			break;
					case MotionEvent.ACTION_UP:
						if(touchMode==2){
							//处理双击
							isDoubleClick=true;
							touchMode=0;
						}
						break;
					case MotionEvent.ACTION_MOVE:
						break;
	    		}
	    		//处理多点触摸
				if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_DOWN){
					if(multiTouchPointer==null){
						multiTouchPointer=MotionEvent.obtain(event);
					}
					if(navView.getVisibility()==View.GONE){
						ret=webView.onTouchEvent(e);
					}else{
						ret=true;
					}
				}else if(multiTouchPointer!=null&&event.getAction()==MotionEvent.ACTION_MOVE){
					if(navView.getVisibility()==View.GONE){
						ret=webView.onTouchEvent(e);
					}else{
						ret=true;
					}
				}else if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_POINTER_UP){
					//多点触摸完成后一次性进入zoomfinish
					multiTouchPointer=null;
					if(navView.getVisibility()==View.GONE){
						webView.onTouchEvent(e);
						zoom();
						scrollFinished();
					}
					ret=true;
				}else if(gestureDetector.onTouchEvent(event)){
					ret=true;
				}else{
					if(navView.getVisibility()==View.GONE){
						webView.dispatchTouchEvent(e);
					}else{
						navView.dispatchTouchEvent(e);
					}
					// The zoom re-read is delayed 500 ms so the page's double-tap zoom has time to
					// change its offsets.
					if(isDoubleClick&&navView.getVisibility()==View.GONE){
						mHandler.sendEmptyMessageDelayed(ZOOM_FINISHED, 500);
					}
					if(event.getAction()==MotionEvent.ACTION_UP){
						scrollFinished();
					}
					ret=true;
				}
	    	}
    		return ret;
    	}
    	/**
    	 * Decides on ACTION_DOWN only, and later events reuse isHandle. A touch inside the visible
    	 * strip of a side panel, or on the visible part of the header, goes to the child. Example:
    	 * with a width of 480, a content width of 800 and scrollX 900, touches with x > 380 reach
    	 * the right panel; with a 60 px header and scrollY 20, touches with y < 40 reach the
    	 * header.
    	 */
    	@Override
    	public boolean onInterceptTouchEvent(MotionEvent event) {
    		if(event.getAction()==MotionEvent.ACTION_DOWN){
    			if(scrollX<0){
    				if(event.getX()<=Math.abs(scrollX)){
    					isHandle=false;
    				}else{
    					isHandle=true;
    				}
    			}else if(scrollX>getContentWidth()){
    				if(event.getX()>parent.getWidth()-scrollX+getContentWidth()){
    					isHandle=false;
    				}else{
    					isHandle=true;
    				}
    			}else{
    				isHandle=true;
    			}
    			
    			if(scrollY<header.getHeight()&&event.getY()<header.getHeight()-scrollY){
    				isHandle=false;
    			}
    		}
			return isHandle;
    	}
    	@Override
    	public void requestLayout() {
    		super.requestLayout();
    	}
		/**
		 * Locks each drag to an axis on its first scroll and turns drags and flings into virtual
		 * scroll positions.
		 */
		class SampleGuest implements GestureDetector.OnGestureListener{
			private static final int SCROLL_NONE=0;
			private static final int SCROLL_VERTICAL=1;
			private static final int SCROLL_HORIZONTAL=2;
			private static final int SCROLL_HORIZONTAL_VERTICAL=3;
			/**
			 * True from onDown until the first accepted scroll cancels the press in the child.
			 */
			private boolean isdown=false;
			/*The startScrollX while down or last startScrollX while move*/
			private int startScrollX=0;
			/**
			 * Reset to SCROLL_NONE on each down and chosen on the first onScroll.
			 */
			private int scrollType;
			private View view;
			public SampleGuest(View view){
				this.view=view;
			}
			/**
			 * Records where the gesture started and stops any fling; it returns false so the down
			 * is also forwarded to the page.
			 */
			@Override
			public boolean onDown(MotionEvent arg0) {
				isdown=true;
				startScrollX=scrollX;
				mScroller.abortAnimation();
				scrollType=SCROLL_NONE;
				return false;
			}
			/**
			 * Bounds depend on the current region: [-leftWidth, contentWidth] while the left panel
			 * shows, [0, contentWidth] inside the page, and [0, contentWidth+rightWidth] while the
			 * right panel shows. Velocities are negated because the position moves opposite to the
			 * finger.
			 */
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				boolean ret=false;
				int minX=0;
				int maxX=0;
				//处理x
				if(scrollX<0){
					minX=-lefter.getWidth();
					maxX=getContentWidth();
				}else if(scrollX>=0&&scrollX<=getContentWidth()){
					minX=0;
					maxX=getContentWidth();
				}else{
					minX=0;
					maxX=getContentWidth()+righter.getWidth();
				}
				//处理y
				int minY=0;
				int maxY=header.getHeight()+getContentHeight();
				int sx=-(int) velocityX;
				int sy=-(int) velocityY;
				
				switch(scrollType){
					case SCROLL_HORIZONTAL_VERTICAL:
						break;
					case SCROLL_HORIZONTAL:
						sy=0;
						break;
					case SCROLL_VERTICAL:
						sx=0;
						break;
					case SCROLL_NONE:
						break;
				}
				
				// Returning false lets a non-horizontal fling fall through to navView.
				if(navView.getVisibility()==View.VISIBLE&&scrollType!=SCROLL_HORIZONTAL){
					ret=false;
				}else{
					// A fling toward a panel that is already partly shown opens it fully at once
					// instead of animating.
					if(scrollX<0&&sx<0){
						TouchActivity.this.scrollTo(-lefter.getWidth(), scrollY);
						updateLayout();
						scrollFinished();
						ret=true;
					}else if(scrollX>getContentWidth()&&sx>0){
						TouchActivity.this.scrollTo(getContentWidth()+righter.getWidth(), scrollY);
						updateLayout();
						scrollFinished();
						ret=true;
					}else{
						// SCROLL_FINISHED is timed to the fling duration so the landing point is
						// snapped.
						mScroller.fling(scrollX, scrollY, sx, sy, minX, maxX, minY, maxY);
						mHandler.sendEmptyMessageDelayed(SCROLL_FINISHED, mScroller.getDuration());
						invalidate();
						ret=true;
					}
				}
				return ret;
			}
			public void onLongPress(MotionEvent e) {}
			
			/**
			 * Classifies by angle from tan = |dy|/|dx|: up to 36° is horizontal, between 36° and
			 * 54° is both axes, and above that is vertical, as is any move with zero dx.
			 */
			public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) {
				boolean ret=false;
				float tan=Math.abs(distanceY)/Math.abs(distanceX);
				if(scrollType==SCROLL_NONE){
					if(distanceX!=0){
						if(tan<=Math.tan(Math.PI/5)){
							scrollType=SCROLL_HORIZONTAL;
						}else if(tan>Math.tan(Math.PI/5)&&tan<Math.tan(Math.PI*3/10)){
							scrollType=SCROLL_HORIZONTAL_VERTICAL;
						}else{
							scrollType=SCROLL_VERTICAL;
						}
					}else{
						scrollType=SCROLL_VERTICAL;
					}
				}
				//首先看是否在边界滑动，并且超过18度
				if(scrollX==0&&distanceX<0&&tan>Math.tan(Math.PI/10)){
					distanceX=0;
				}
				if(scrollX==getContentWidth()&&distanceX>0&&tan>Math.tan(Math.PI/10)){
					distanceX=0;
				}
				// Clamps based on where the drag began: from the left panel it cannot pass the
				// page's right edge, from inside the page it stays within [0, contentWidth], and
				// from the right panel it cannot go below 0. A drag starting exactly at 0 or at
				// contentWidth is not clamped, which is how a panel gets opened.
				int sx=scrollX+(int) distanceX;
				int sy=scrollY+(int) distanceY;
				if(startScrollX<0&&sx>getContentWidth()){
					sx=getContentWidth();
				}
				if(startScrollX>0&&startScrollX<getContentWidth()){
					sx=sx<0?0:sx;
					sx=sx>getContentWidth()?getContentWidth():sx;
				}
				if(startScrollX>getContentWidth()&&sx<0){
					sx=0;
				}
				// Within 20 px of either page edge snaps to that edge; for example, 15 or -15
				// becomes 0, and with a content width of 800, 790 becomes 800.
				if(Math.abs(sx)<20){
					sx=0;
				}
				if(Math.abs(sx-getContentWidth())<20){
					sx=getContentWidth();
				}
				switch(scrollType){
					case SCROLL_HORIZONTAL_VERTICAL:
						break;
					case SCROLL_HORIZONTAL:
						sy=scrollY;
						break;
					case SCROLL_VERTICAL:
						sx=scrollX;
						break;
					case SCROLL_NONE:
						break;
				}
				if(navView.getVisibility()==View.VISIBLE&&scrollType!=SCROLL_HORIZONTAL){
					ret=false;
				}else{
					TouchActivity.this.scrollTo(sx, sy);
					updateLayout();
					// The down was already forwarded to the child, so the first accepted scroll
					// sends it ACTION_CANCEL to stop it treating the drag as a press.
					if(isdown){
						MotionEvent e=MotionEvent.obtain(e2);
						e.setAction(MotionEvent.ACTION_CANCEL);
						e.setLocation(0, 0);
						if(navView.getVisibility()==View.GONE){
							webView.dispatchTouchEvent(e);
						}else{
							navView.dispatchTouchEvent(e);
						}
						isdown=false;
					}
					ret=true;
				}
				return ret;
			}
			public void onShowPress(MotionEvent e) {}
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}
		}
    }
    /*继承WebView*/
    class MyWebView extends WebView{

		public MyWebView(Context context) {
			super(context);
		}
    	public void setInitialScale(float scale) {
    	}
    	/**
    	 * Returns the scrollable extent beyond the viewport, which is the largest scroll offset
    	 * rather than the page size, and is 0 or less when the page fits. Example: a range of 1600
    	 * with a width of 480 gives 1120.
    	 */
    	@Override
    	public int getContentWidth() {
    		return this.computeHorizontalScrollRange()-this.getWidth();
    	}
    	@Override
    	public int getContentHeight() {
    		return this.computeVerticalScrollRange()-this.getHeight();
    	}
    	/**
    	 * Exposes the protected offset computations for zoom().
    	 */
    	public int getHorizontalScrollOffset(){
    		return this.computeHorizontalScrollOffset();
    	}
    	public int getVerticalScrollOffset(){
    		return this.computeVerticalScrollOffset();
    	}
    }
	/**
	 * Called by the TabHost for each spec whose content is this activity; the page becomes webView
	 * at once and is recorded in webViews for destruction in finish.
	 */
	@Override
	public View createTabContent(String tag) {
		webView=new MyWebView(this);
		webViews.add(webView);
        webView.requestFocus();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
    	webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
	            // Downloads are handed to another app through a view intent, when one can take it.
	            Uri uri = Uri.parse(url);  
	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);     
	            try {
	            	startActivity(intent); 
	            } catch (ActivityNotFoundException e) {
	            	// When no activity can handle the URL, only a stack trace is printed.
	            	e.printStackTrace();
	            }
			}});
    	return webView;
	}
	/**
	 * Rebuilds the virtual position from the new page's scroll: a y of 0 stays 0 with the header
	 * shown, while any other y has the header height added so the header stays hidden.
	 */
	@Override
	public void onTabChanged(String tabTag) {
		webView=(MyWebView) tabs.getCurrentView();
		webView.requestFocus();
        scrollX=webView.getScrollX();
        scrollY=webView.getScrollY()==0?0:webView.getScrollY()+header.getHeight();
        scrollFinished();
	}

	protected String getTag(){
		return tabs.getCurrentTabTag();
	}
	/**
	 * The new spec's content comes from createTabContent; its click listener and overlap margins
	 * are set before it is selected, animated and scrolled into view.
	 */
	protected void addTab(){
		tabindex++;
		String tag="tab_"+tabindex;
		TabView view=new TabView(TouchActivity.this);
		view.setText("新标签页");
		TabHost.TabSpec spec=tabs.newTabSpec(tag).setContent(TouchActivity.this).setIndicator(view);
		tabs.addTab(spec);
		
		specs.add(spec);
		int index=tabs.getTabWidget().getTabCount()-1;
		initTabWidgetOnClick(index);
		changeTabSize();
		tabs.setCurrentTab(index);
		//动画
		Animation myAnimation=AnimationUtils.loadAnimation(TouchActivity.this, R.anim.tab_in);
		view.startAnimation(myAnimation);
		scrollToTab(index,true);
	}
	/**
	 * Requires at least two tabs; it selects the next tab, or the previous one when the last is
	 * chosen, marks the chosen TabView with setIsRemove(true) and plays slide animations.
	 */
	protected void removeTab(int index){
		if(specs.size()>1){
			int currentIndex=0;
			if(index<tabs.getTabWidget().getTabCount()-1){
				currentIndex=index;
				tabs.setCurrentTab(index+1);
			}else{
				currentIndex=index-1;
				tabs.setCurrentTab(currentIndex);
			}
			//处理tabs动画
			int scrollX=tabScroller.getScrollX();
			int endScrollX=getScrollXToTab(currentIndex,tabs.getTabWidget().getTabCount()-1);
			int startX=scrollX-endScrollX;
			// One tab step: a 132 dip tab minus its 20 dip overlap. Tabs before the index shift by
			// startX, and tabs after it also shift by -endX to close the gap.
			int endX=DisplayUtil.dip2px(TouchActivity.this, 132-20);
			for(int i=0;i<tabs.getTabWidget().getTabCount();i++){
				TabView view=(TabView) tabs.getTabWidget().getChildTabViewAt(i);
				if(i<index){
					if(startX>0){
						Animation myAnimation= new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE, startX,Animation.ABSOLUTE,view.getTop(),Animation.ABSOLUTE,view.getTop());
						myAnimation.setDuration(200);
						myAnimation.setFillAfter(true);
						view.startAnimation(myAnimation);
					}
				}else if(i==index){
					//当前删除tab
					Animation myAnimation=AnimationUtils.loadAnimation(TouchActivity.this, R.anim.tab_out);
					myAnimation.setFillAfter(true);
					view.setIsRemove(true);
					view.startAnimation(myAnimation);
				}else{
					Animation myAnimation= new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE, startX-endX,Animation.ABSOLUTE,view.getTop(),Animation.ABSOLUTE,view.getTop());
					myAnimation.setDuration(200);
					myAnimation.setFillAfter(true);
					view.startAnimation(myAnimation);
				}
			}
		}
	}
	/**
	 * Updates both the spec's indicator and the live widget child at the same index.
	 */
	protected void setTabName(String tag,String name){
		int index=this.getTabIndex(tag);
		if(index>=0){
			TabView view=new TabView(TouchActivity.this);
			view.setText(name);
			specs.get(index).setIndicator(view);
			((TabView)tabs.getTabWidget().getChildAt(index)).setText(name);
		}
	}
	/**
	 * Linear search by tag that returns the first match, or -1 when the tag is absent.
	 */
	protected int getTabIndex(String tag){
		int index=-1;
		for(int i=0;i<specs.size();i++){
			if(specs.get(i).getTag().equals(tag)){
				index=i;
				break;
			}
		}
		return index;
	}
	/**
	 * The index is looked up from v at click time, since tab positions shift. Clicking the
	 * selected tab runs removeTab; any other tab is selected. clearAnimation drops a fill-after
	 * translation left by removeTab.
	 */
	public void initTabWidgetOnClick(int index){
    	tabs.getTabWidget().getChildAt(index).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				v.clearAnimation();
				final int index=tabs.getTabWidget().indexOfChild(v);
				if(tabs.getCurrentTab()==index){
					removeTab(index);
				}else{
					tabs.setCurrentTab(index);
					scrollToTab(index, true);
				}
			}});
	}
	/**
	 * Every tab after the first gets a -20 dip left margin, matching the 132-20 step used by the
	 * scroll math.
	 */
	public void changeTabSize(){
		int count=tabs.getTabWidget().getChildCount();
		for(int i=0;i<count;i++){
			View view = tabs.getTabWidget().getChildTabViewAt(i);
			if(i==0){
				((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(0, 0, 0, 0);
			}else{
				((LinearLayout.LayoutParams) view.getLayoutParams()).setMargins(DisplayUtil.dip2px(TouchActivity.this, -20), 0, 0, 0);
			}
		}
	}
	/**
	 * Tab i's centre lies at 132(i+1) - 20i - 66 dip; the strip is scrolled so that centre meets
	 * the middle of the window width minus 50 dip, clamped to [0, maxX]. Example at one pixel per
	 * dip with a 480 px window: for index 2, bWidth is 290 and hWidth is 215, so x is 75; with 5
	 * tabs the strip is 580, so maxX is 150 and x stays 75.
	 */
	private int getScrollXToTab(int index,int count){
		int bWidth=DisplayUtil.dip2px(TouchActivity.this, 132)*(index+1)-DisplayUtil.dip2px(TouchActivity.this, 20)*index-DisplayUtil.dip2px(TouchActivity.this, 132)/2;
		int hWidth=(ScreenUtil.getWindowsWidth(TouchActivity.this)-DisplayUtil.dip2px(TouchActivity.this, 50))/2;
		int maxX=DisplayUtil.dip2px(TouchActivity.this, 132)*count-DisplayUtil.dip2px(TouchActivity.this, 20)*(count-1)-hWidth*2;
		int x=Math.max(bWidth-hWidth,0);
		if(maxX>0){
			x=Math.min(x, maxX);
		}else{
			x=Math.min(x, 0);
		}
		return x;
	}
	/**
	 * Uses the same centring without the upper clamp; the smooth scroll is posted 5 ms later
	 * instead of running inside the current call.
	 */
	public void scrollToTab(final int index,boolean isSmooth){
		int bWidth=DisplayUtil.dip2px(TouchActivity.this, 132)*(index+1)-DisplayUtil.dip2px(TouchActivity.this, 20)*index-DisplayUtil.dip2px(TouchActivity.this, 132)/2;
		int hWidth=(ScreenUtil.getWindowsWidth(TouchActivity.this)-DisplayUtil.dip2px(TouchActivity.this, 50))/2;
		final int x=Math.max(bWidth-hWidth,0);
		if(isSmooth){
			Handler handler=new Handler();
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					tabScroller.smoothScrollTo(x, 0);
				}}, 5);
		}else{
			tabScroller.scrollTo(x, 0);
		}
	}
	public TabHost getTabHost(){
		return tabs;
	}
	public ArrayList<TabHost.TabSpec> getTabSpecs(){
		return specs;
	}
	public String getCurrentTabTag(){
		return tabs.getCurrentTabTag();
	}
	/**
	 * Returns 0 while navView shows or when the page has no positive scrollable extent, which
	 * collapses the vertical range in scrollTo and onFling to the header alone.
	 */
	public int getContentHeight(){
		int height=0;
		if(navView.getVisibility()==View.GONE){
			if(webView.getContentHeight()>0){
				height=webView.getContentHeight();
			}
		}
		return height;
	}
	/**
	 * Horizontal counterpart; a result of 0 means the page range is the single point 0, so any
	 * nonzero scrollX shows a side panel.
	 */
	public int getContentWidth(){
		int width=0;
		if(navView.getVisibility()==View.GONE){
			if(webView.getContentWidth()>0){
				width=webView.getContentWidth();
			}
		}
		return width;
	}
	/**
	 * The current tab's page, reassigned by createTabContent and onTabChanged.
	 */
	protected MyWebView webView;
}
