package com.solleto.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.R;
import com.solleto.ReadActivity;
import com.solleto.adapter.PageAdapter;
import com.solleto.config.SystemPrefrence;
import com.solleto.reader.Pager;

/**
 * The reader's page. It draws PageAdapter's current page, turns pages by touch (the right half
 * forward, the left half back, across chapter ends), and keeps the status views, the font and
 * the day or night style. Chapters load off the UI thread, with the load bar shown.
 */
public class PageView extends View {
	private PageAdapter adapter;
	private TextView pages;
	private TextView title;
	private View downloadBar;
	private ProgressBar loadBar;
	private boolean loading;
	private boolean turning;
	private int style;
	private Pager.PageResult page;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect bounds = new Rect();

	public PageView(Context context, int width, int height) {
		super(context);
		bounds.set(0, 0, width, height);
		int skin = SystemPrefrence.getIntPrefrence(context, SystemPrefrence.SKIN_KEY);
		setStyle(skin == SystemPrefrence.NIGHT_SKIN_VALUE ? skin : SystemPrefrence.DAY_SKIN_VALUE, false);
	}

	public void setStatusView(TextView pages, TextView title, View downloadBar) {
		this.pages = pages;
		this.title = title;
		this.downloadBar = downloadBar;
	}

	public void setLoadBar(ProgressBar loadBar) {
		this.loadBar = loadBar;
	}

	public void setAdapter(PageAdapter adapter) {
		this.adapter = adapter;
		show();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	public void goChapter(final int order) {
		turn(new Runnable() {
			public void run() {
				adapter.goChapter(order);
			}
		});
	}

	public void goChapter(final int order, final int page, final int font) {
		turn(new Runnable() {
			public void run() {
				adapter.goChapter(order, page, font);
			}
		});
	}

	/**
	 * The font in pixels, kept for the next opening.
	 */
	public void setFont(int font) {
		SystemPrefrence.saveIntPrefrence(getContext(), SystemPrefrence.FONT_KEY, font);
		if (adapter != null) {
			adapter.setFont(font);
			show();
		}
	}

	public int getStyle() {
		return style;
	}

	/**
	 * SystemPrefrence.DAY_SKIN_VALUE or NIGHT_SKIN_VALUE; the night style draws the page light on
	 * dark.
	 */
	public void setStyle(int style, boolean save) {
		this.style = style;
		boolean night = style == SystemPrefrence.NIGHT_SKIN_VALUE;
		setBackgroundResource(night ? R.drawable.night_bg : R.drawable.day_bg);
		paint.setColorFilter(night ? new ColorMatrixColorFilter(new ColorMatrix(new float[] { -1, 0, 0, 0, 255, 0, -1,
				0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })) : null);
		if (save)
			SystemPrefrence.saveIntPrefrence(getContext(), SystemPrefrence.SKIN_KEY, style);
		invalidate();
	}

	/**
	 * Reads the shown chapter again, after its download.
	 */
	public void refresh() {
		turn(new Runnable() {
			public void run() {
				adapter.reload();
			}
		});
	}

	public void onDestroy() {
		adapter = null;
		page = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && adapter != null) {
			final boolean forward = event.getX() > getWidth() / 2;
			turn(new Runnable() {
				public void run() {
					if (forward)
						adapter.next();
					else
						adapter.back();
				}
			});
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (page != null && page.page != null)
			canvas.drawBitmap(page.page, null, bounds, paint);
	}

	/**
	 * Runs a move of the adapter on its own thread, then shows the page it leads to.
	 */
	private void turn(final Runnable move) {
		if (adapter == null || turning)
			return;
		turning = true;
		if (loadBar != null)
			loadBar.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				try {
					move.run();
				} finally {
					post(new Runnable() {
						public void run() {
							turning = false;
							show();
						}
					});
				}
			}
		}.start();
	}

	private void show() {
		if (loadBar != null)
			loadBar.setVisibility(View.GONE);
		if (adapter == null)
			return;
		page = adapter.getCurrent();
		com.solleto.read.Chapter chapter = adapter.getCurrentChapter();
		if (pages != null)
			pages.setText((adapter.getCurrentOrder() + 1) + "/" + adapter.getChapters().size());
		if (title != null)
			title.setText(chapter == null ? "" : chapter.getChapterName());
		if (downloadBar != null)
			downloadBar.setVisibility(chapter instanceof com.solleto.pojo.Chapter
					&& !((com.solleto.pojo.Chapter) chapter).getDownloaded() ? View.VISIBLE : View.GONE);
		if (page != null && getContext() instanceof ReadActivity)
			((ReadActivity) getContext()).drawButton(page.buttonSpecs);
		invalidate();
	}
}
