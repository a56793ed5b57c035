/*
 * Base activity for a three-pane screen whose left, center and right views sit side by side and
 * are switched by horizontal swipes. Subclasses must assign leftView, centerView, rightView and
 * currentView before any touch arrives, since onTouchEvent reads all four and compares panes by
 * view id. ACTION_DOWN stores the start x. ACTION_MOVE slides the panes by shifting only the left
 * pane's margin within per-pane limits. ACTION_UP picks the neighbouring pane and calls showView,
 * which sets the resting layout and saves that pane's margin in leftmargin for the next drag.
 */
package com.solleto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DragBaseActivity extends Activity {
	protected View headerView = null;// 头
	protected View leftView = null;// 左动作视图
	protected View centerView = null;// 中心视图
	protected View rightView = null;// 右动作视图
	/**
	 * The pane now shown. It is matched to the panes by getId, so the three panes need distinct
	 * ids, and a view that matches neither left nor center is handled as the right pane.
	 */
	protected View currentView = null;
	/**
	 * Start x of the current touch; being static, it is shared by every instance of this class and
	 * its subclasses.
	 */
	protected static int x = 0;
	/**
	 * Resting left margin of the left pane for the shown pane, as showView lays it out: 0 for left,
	 * minus the left pane's width for center, minus both side panes' widths for right. Drag
	 * offsets are added to it.
	 */
	protected int leftmargin = -48;
	protected RelativeLayout shortcutarea = null;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			x = (int) event.getX();
		}
		// Drag limits in pixels, set only for ACTION_MOVE; maxLeft bounds a leftward drag and
		// maxRight a rightward one.
		int maxLeft=0,maxRight=0;
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			
			WindowManager windowManager = (WindowManager) this
					.getSystemService(Context.WINDOW_SERVICE);
			int screenwidth = windowManager.getDefaultDisplay().getWidth();

			// 向左、向右可拖动的最大距离
			if (currentView.getId() == leftView.getId()) {
				// On the left pane maxRight is 0, so any rightward drag is swallowed and only
				// leftward drags of up to 89 pixels move the layout; the right pane mirrors this
				// below.
				maxLeft = 90;
				maxRight = 0;
				
			} else if (currentView.getId() == centerView.getId()) {
				maxLeft = 48;
				maxRight = 48;
			} else {
				
				maxLeft = 0;
				maxRight = 90;
			}
			// Distance from the ACTION_DOWN point. Example: down at 100 and now at 130 gives 30;
			// from the center pane (maxRight = 48) the layout follows, but at 148 the move is
			// swallowed.
			int offset = (int) event.getX() - x;
			// A swallowed move leaves the layout where the last in-range move put it; the pane
			// still switches on ACTION_UP.
			if (offset > 0 && offset >= maxRight) {
				return true;
			} else if (offset < 0 && Math.abs(offset) >= maxLeft) {
				return true;
			} else {
			
			// Only the left pane's margin follows the finger, and the panes after it in the
			// LinearLayout shift with it. Center and right keep margin 0, and the center stays
			// screen-wide.
			LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
					leftView.getWidth(), leftView.getHeight());
			l1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l1.leftMargin = leftmargin + offset;
			l1.width = leftView.getWidth();
			leftView.setLayoutParams(l1);
			LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
					screenwidth, centerView.getHeight());
			l2.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l2.leftMargin = 0;
			l2.width = screenwidth;
			centerView.setLayoutParams(l2);
			LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
					rightView.getWidth(), rightView.getHeight());
			l3.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l3.leftMargin = 0;
			l3.width = rightView.getWidth();
			rightView.setLayoutParams(l3);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Any leftward release, even by one pixel, advances one pane right, and any rightward
			// one goes back one pane. A release at the down point is a tap and keeps the pane.
			if (x > event.getX()) {
				// From the right pane a leftward release matches neither branch, so the pane
				// stays.
				if (currentView.getId() == leftView.getId()) {
					currentView = centerView;
					showView();
				} else if (currentView.getId() == centerView.getId()) {
					currentView = rightView;
					showView();
				}
			} else if (x < event.getX()) {
				if (currentView.getId() == leftView.getId()) {
					// 已在最左侧，不再切换
				} else if (currentView.getId() == centerView.getId()) {
					currentView = leftView;
					showView();
				} else {
					currentView = centerView;
					showView();
				}
			}
		}
		return true;
	}

	/**
	 * Applies the resting layout for currentView. Only the left pane's margin differs between the
	 * three cases, and it is saved in leftmargin so the next drag starts from it; pane widths are
	 * read from the views' current layout.
	 */
	private void showView() {
		WindowManager windowManager = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int screenwidth = windowManager.getDefaultDisplay().getWidth();
		if (currentView.getId() == leftView.getId()) {
			LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
					leftView.getWidth(), leftView.getHeight());
			l1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l1.leftMargin = 0;
			l1.width = leftView.getWidth();
			leftView.setLayoutParams(l1);
			LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
					screenwidth, centerView.getHeight());
			l2.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l2.leftMargin = 0;
			l2.width = screenwidth;
			centerView.setLayoutParams(l2);
			LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
					rightView.getWidth(), rightView.getHeight());
			l3.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l3.leftMargin = 0;
			l3.width = rightView.getWidth();
			rightView.setLayoutParams(l3);
			leftmargin = 0;
		} else if (currentView.getId() == centerView.getId()) {
			LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(
					leftView.getWidth(), leftView.getHeight());
			l1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l1.leftMargin = -leftView.getWidth();
			l1.width = leftView.getWidth();
			leftView.setLayoutParams(l1);
			LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
					screenwidth, centerView.getHeight());
			l2.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l2.leftMargin = 0;
			l2.width = screenwidth;
			centerView.setLayoutParams(l2);
			LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
					rightView.getWidth(), rightView.getHeight());
			l3.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l3.leftMargin = 0;
			l3.width = rightView.getWidth();
			rightView.setLayoutParams(l3);
			leftmargin = l1.leftMargin;
		} else {
			// The 48 passed here is replaced by the left pane's own width when l1.width is set.
			LinearLayout.LayoutParams l1 = new LinearLayout.LayoutParams(48,
					leftView.getHeight());
			l1.height = LinearLayout.LayoutParams.MATCH_PARENT;
			// Example: with a 48-pixel left pane and a 90-pixel right pane the margin is -138, so
			// the left pane lies at -138 to -90, the center ends 90 pixels short of the screen
			// edge and the right pane fills the last 90 pixels.
			l1.leftMargin = -(leftView.getWidth() + rightView.getWidth());
			l1.width = leftView.getWidth();
			leftView.setLayoutParams(l1);
			LinearLayout.LayoutParams l2 = new LinearLayout.LayoutParams(
					screenwidth, centerView.getHeight());
			l2.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l2.leftMargin = 0;
			l2.width = screenwidth;
			centerView.setLayoutParams(l2);
			LinearLayout.LayoutParams l3 = new LinearLayout.LayoutParams(
					rightView.getWidth(), rightView.getHeight());
			l3.height = LinearLayout.LayoutParams.MATCH_PARENT;
			l3.leftMargin = 0;
			l3.width = rightView.getWidth();
			rightView.setLayoutParams(l3);
			leftmargin = l1.leftMargin;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Shortcut button handler: the book button opens BookListActivity, and the others switch their
	 * own background to a hover drawable, which nothing here switches back. Any other id does
	 * nothing.
	 */
	public void myClick(View view) {
		switch (view.getId()) {
		case R.id.btnmusic:
			view.setBackgroundResource(R.drawable.yunsc_hover);
			break;
		case R.id.btnbook:
			this.startActivity(new Intent(this, BookListActivity.class));
			break;
		case R.id.btnset:
			view.setBackgroundResource(R.drawable.set_hover);
			break;
		case R.id.btnface:
			view.setBackgroundResource(R.drawable.face_hover);
			break;
		case R.id.btnmg:
			view.setBackgroundResource(R.drawable.mg_hover);
		}
	}

}
