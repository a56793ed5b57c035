/*
 * Pages a list of image files through one native resizer whose layout size is the pager's width
 * and height multiplied by fontToScale of the current font. The constructor stores the dimensions
 * and font, then init builds the resizer and reads its page count. changeFont and transform both
 * end by calling change at the current font's scaled size, so the resizer's dimensions stay
 * matched to getFont().
 */
package com.solleto.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.solleto.util.DisplayUtil;

public class ImagePager extends Pager
{

	private String[] files;
	private SolletoReaderImageResizer resizer; //JNI调用SO进行图像处理操作类
	private int size;
	private int initialIndex;
	@Override
	public int size() {
		return size;
	}

	@Override
	public int changeFont(int font, int index) {
		
		// The font must be stored first because the size below reads fontToScale(getFont()).
		setFont(font);
		int curIndex = resizer.change((int)(getWidth() *fontToScale(getFont())),
				(int)(getHeight() * fontToScale(getFont())), index);
		// Refreshed here because the page count changes with the layout size.
		size = resizer.pages();
		return curIndex;
	}

	/**
	 * Lays out at the size for the given font, then maps the index into the current font's layout
	 * with change(), which leaves the resizer at the current font's size.
	 */
	@Override
	public int transform(int font, int index) {
		resizer.setSize((int)(getWidth() *fontToScale(font)),
				(int)(getHeight() * fontToScale(font)), true);
		int newIndex = resizer.change((int)(getWidth() *fontToScale(getFont())),
				(int)(getHeight() * fontToScale(getFont())), index);

		return newIndex;
	}

	@Override
	public PageResult get(int index) {
		PageResult rst = new PageResult();
		// The bitmap takes the resizer's scaled size, not the pager's width and height.
		Bitmap bm = Bitmap.createBitmap(resizer.width(),
				resizer.height(), Bitmap.Config.ARGB_8888);
		rst.page = bm;
		Canvas canvas = new Canvas(bm);
		// draw returns false without drawing for an index outside the page range; the result is
		// ignored, so a blank bitmap is returned.
		resizer.draw(canvas, index);
		return rst;
	}

	@Override
	public void dispose() {
		resizer.dispose(); //清除资源
	}
	
	public ImagePager(Context context,String[] files,
			int width, int height, int font,int start)
	{
		super(context);
		this.files = files;
		setWidth(width);
		setHeight(height);
		setFont(font);
		initialIndex = start;
		init();
	}
	private void init() {
		resizer = new SolletoReaderImageResizer(files, (int)(getWidth() * fontToScale(getFont())),
				(int)(getHeight() * fontToScale(getFont())),initialIndex);
		size = resizer.pages();
	}

	/**
	 * The result is inversely proportional to the dip value of font, so doubling the font halves
	 * the scale.
	 */
	private float fontToScale(int font) {
		return (float)(0.5714286F * DisplayUtil.px2dip(context, 28) / DisplayUtil.px2dip(context, font)) ;
	}
}
