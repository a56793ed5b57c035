/*
 * Base class for paginated readers. It holds the context plus the width, height and font that
 * subclasses read when they lay out pages, and it declares the paging operations they implement.
 * PageResult pairs a rendered page bitmap with the button positions found on that page.
 */
package com.solleto.reader;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public abstract class Pager {
	protected Context context;
	public Pager(Context context)
	{
		this.context = context;
	}
	public int getFont() {
		return font;
	}
	public void setFont(int font) {
		this.font = font;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	/**
	 * 分页总数
	 */
	public abstract int size();
	/**
	 * 改变字体大小之后的页面的定位（就是刚才截取的句子的页面）
	 */
	public abstract int changeFont(int font, int index);
	/**
	 * 把按给定字体大小分页时的页码换算成当前分页中的页码
	 */
	public abstract int transform(int font, int index);
	/**
	 * 得到这一页的内容的图形和描述按钮的信息
	 */
	public abstract PageResult get(int page);
	public abstract void dispose();
	
	/**
	 * Set through the setters by subclass constructors before they lay out any pages.
	 */
	private int width;
	private int height;
	private int font;
	
	public static class PageResult {
		public Bitmap page;
		/**
		 * Starts empty, so a page without buttons yields an empty list rather than null.
		 */
		public List<ButtonSpec> buttonSpecs = new ArrayList<ButtonSpec>();
	}
	public static class ButtonSpec {
		public float x;
		public float y;
		public int buttonType;
		}
}
