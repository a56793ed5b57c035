/*
 * Shows an intro as a ViewPager of five full-screen images with four indicator dots beneath.
 * Selecting a page highlights the dot with the same index. Selecting the fifth page, a blank
 * image, finishes the activity, so swiping past the last real page closes the intro. finish is
 * overridden so that, when the launching intent carries START set to true, DuimuActivity is
 * started on any finish.
 */
package com.solleto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends Activity {
	/**
	 * Indicator dots; dot i stands for page i, so only pages 0 to 3 have one.
	 */
	private List<ImageView> mPagerWidget;
	private List<View> listViews;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.intro_layout);

		// 小圆点
		LinearLayout mPagerWidgetContainer = (LinearLayout) findViewById(R.id.vPagerWidget);
		mPagerWidget = new ArrayList<ImageView>();
		// 第一点
		ImageView viewPoint = new ImageView(this);
		viewPoint.setImageResource(R.drawable.intro_dot_selected);
		mPagerWidget.add(viewPoint);
		// One params object serves all four dots, each with a 10-pixel margin on every side.
		LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mParams.setMargins(10, 10, 10, 10);
		mPagerWidgetContainer.addView(viewPoint, mParams);
		// 第二点
		viewPoint = new ImageView(this);
		viewPoint.setImageResource(R.drawable.intro_dot);
		mPagerWidget.add(viewPoint);
		mPagerWidgetContainer.addView(viewPoint, mParams);
		// 第三点
		viewPoint = new ImageView(this);
		viewPoint.setImageResource(R.drawable.intro_dot);
		mPagerWidget.add(viewPoint);
		mPagerWidgetContainer.addView(viewPoint, mParams);
		// 最后一点
		viewPoint = new ImageView(this);
		viewPoint.setImageResource(R.drawable.intro_dot);
		mPagerWidget.add(viewPoint);
		mPagerWidgetContainer.addView(viewPoint, mParams);

		ViewPager mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		// 第一页
		ImageView page = new ImageView(IntroActivity.this);
		page.setImageResource(R.drawable.intro1);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		listViews.add(page);
		// 第二页
		page = new ImageView(IntroActivity.this);
		page.setImageResource(R.drawable.intro2);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		listViews.add(page);
		// 第三页
		page = new ImageView(IntroActivity.this);
		page.setImageResource(R.drawable.intro3);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		listViews.add(page);
		// 第四页
		page = new ImageView(IntroActivity.this);
		page.setImageResource(R.drawable.intro4);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		listViews.add(page);
		// 最后一页
		page = new ImageView(IntroActivity.this);
		page.setImageResource(R.drawable.intro_blank);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		// Selecting this page finishes the activity, so it acts as the exit swipe.
		listViews.add(page);

		MyPagerAdapter mPagerAdapter = new MyPagerAdapter(listViews);
		mPager.setAdapter(mPagerAdapter);
		// Starts on page 0, matching the dot marked selected above.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// position: 0第一个 1第二个 2第三个 3第四个
			@Override
			public void onPageSelected(int position) {
				// With five pages, the fifth (position 4) finishes. Positions 0 to 3 fall to the
				// loop, which marks that dot and clears the other three.
				if (position == listViews.size() - 1)// 到最后一个直接finish
					finish();
				else
					for (int i = 0; i < mPagerWidget.size(); i++) {
						if (i == position)
							mPagerWidget.get(i).setImageResource(R.drawable.intro_dot_selected);
						else
							mPagerWidget.get(i).setImageResource(R.drawable.intro_dot);
					}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

	}

	/**
	 * Serves the prebuilt page views. instantiateItem adds the view at a position to the pager and
	 * returns that same view as the page key, isViewFromObject matches it by identity, and
	 * destroyItem removes it again.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position));
			return mListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so nothing is restored either.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	public void finish() {
		// Runs on every finish, including the one from the last page and the one the default
		// back-key handling makes, so DuimuActivity starts whenever START was set.
		if (getIntent().getBooleanExtra("START", false)) {
			startActivity(new Intent(this, DuimuActivity.class));
		}
		super.finish();
	}
}
