/*
 * Splits a text string into pages drawn with Paint. init cuts the text into paragraphs at line
 * breaks and wraps each paragraph to the visible width. It starts a new page whenever the next
 * line would overflow the visible height, recording each page's starting character offset and line
 * index. get redraws one page from those lines, turning each {$readbutton.N} marker into a gap
 * plus a ButtonSpec. changeFont and transform map pages between layouts by character offset.
 */
package com.solleto.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.solleto.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextPager extends Pager {

	private String text;
	private int visibleWidth;
	private int visibleHeight;
	private int lineSpace;
	private Vector<String> lines;
	private Paint mPaint;
	private List<Integer> pagesWordCount;
	private List<Integer> pagesLineCount;
	private int size;
	private int widthMargin;
	private int heightMargin;
	

	@Override
	public int size() {
		return size;
	}


	@Override
	public int changeFont(int font, int index) {
		// An index past the end is clamped to the last page; startCount is the character offset
		// where that page begins.
		int startCount = pagesWordCount.get((index<size)?index:size-1);
		setFont(font);
		// Rebuilds the lines and both page lists at the new font.
		init();
		// Finds the first page starting after startCount; the page before it contains that offset.
		// With starts [0,120,250] and startCount 130, i=2 matches, so the result is 1.
		for (int i = 1; i < pagesWordCount.size(); i++) {
			if (startCount < pagesWordCount.get(i))
				return i - 1;
		}
		return size - 1;
	}

	@Override
	public int transform(int font, int index) {
		// A throwaway pager at the other font supplies its page starts, and this pager's layout is
		// left unchanged.
		TextPager tp = new TextPager(context, font, getWidth(), getHeight(), text);
		int[] pcount = tp.getPagesCount();
		// An index beyond the other layout's pages falls through to the last page.
		if (index < pcount.length) {
			int startCount = pcount[index];
			for (int i = 1; i < pagesWordCount.size(); i++) {
				if (startCount < pagesWordCount.get(i))
					return i - 1;
			}
		}
		return size - 1;
	}

	@Override
	public PageResult get(int page) {
		int y = heightMargin;
		int i = -1;
		if (pagesLineCount.get(page) != null)
			i = pagesLineCount.get(page);
		if (i >= lines.size() || i < 0)
			return null;
		PageResult rst = new PageResult();
		Bitmap bm = Bitmap.createBitmap(getWidth(),getHeight(), Bitmap.Config.ARGB_8888);
		rst.page = bm;
		Canvas canvas = new Canvas(bm);
		// y is the baseline and is advanced before drawing, so the first baseline is the top
		// margin plus the line height. Lines are drawn while they still end within the margin plus
		// the visible height.
		while (y + getLineHeight(lines.get(i)) <= visibleHeight + heightMargin) {
			y += getLineHeight(lines.get(i));
			String strLine = lines.get(i);
			Matcher m = PATTERN_BUTTON.matcher(strLine);
			float x = widthMargin;
			// For each marker, the text before it is drawn, a button is recorded right after that
			// text, and x skips past the text and one button width.
			while (m.find()) {
				String s = strLine.substring(0, m.start());
				strLine = strLine.substring(m.end());
				canvas.drawText(s, x, y, mPaint);
				ButtonSpec spec = new ButtonSpec();
				spec.x = x + mPaint.measureText(s);
				spec.y = y - getButtonHeight() + DisplayUtil.dip2px(context, 10);
				spec.buttonType = Integer.parseInt(m.group(1));
				rst.buttonSpecs.add(spec);
				x += mPaint.measureText(s) + getButtonWidth();
			}
			// Draws whatever text follows the last marker.
			canvas.drawText(strLine, x, y, mPaint);
			i++;
			if (i >= lines.size())
				break;
		}
		return rst;
	}

	@Override
	public void dispose() {
	}

	public TextPager(Context context,
			int font, int width, int height, String text) {
		super(context);
		setFont(font);
		setWidth(width);
		setHeight(height);
		this.text = text;
		widthMargin = 15;
		heightMargin = 15;
		visibleHeight = getHeight() - heightMargin * 2;
		// Margins of 15 on each side shrink the visible area by 30 in each dimension.
		visibleWidth = getWidth() - widthMargin * 2;
		init();
	}
	
	private void init() {
		// For font 28, lineSpace is 14, so a plain text line is 42 high.
		lineSpace = getFont() / 2;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(getFont());
		mPaint.setTextAlign(Paint.Align.LEFT);
		mPaint.setColor(Color.BLACK);
		lines = new Vector<String>();
		pagesWordCount = new ArrayList<Integer>();
		pagesLineCount = new ArrayList<Integer>();
		pagesWordCount.add(0);
		pagesLineCount.add(0);
		String content = text;
		int pageHeight = 0;
		int wordCount = 0;
		int lineCount = 0;
		while(content.length() > 0){
			String[] ss = lineBreakPara(content);
			String para = ss[0];
			content = ss[1];
			while (para.length() > 0) {//折行过程
				int nSize = breakText(para, visibleWidth);
				String strLine = para.substring(0, nSize);
				int lineHeight = getLineHeight(strLine);
				// The line that does not fit opens the next page; its offsets are recorded before
				// the counters include it.
				if (pageHeight + lineHeight > visibleHeight) {
					pageHeight = 0;
					pagesWordCount.add(wordCount);
					pagesLineCount.add(lineCount);
				}
				pageHeight += lineHeight;
				// Offsets count characters, including marker text, but not the line breaks removed
				// between paragraphs.
				wordCount += strLine.length();
				lineCount++;
				lines.add(para.substring(0, nSize));
				para = para.substring(nSize);
			}
		}
		// Empty text still gives one page, but get returns null for it because lines is empty.
		size = pagesWordCount.size();
	}
	
	/**
	 * Starts with the characters that fit maxWidth. Each marker inside that fit reduces the width
	 * by one more button width and is cut from s, and its length is added to len so the count
	 * refers to the original string. If text reaches the marker but the marker no longer fits, the
	 * line ends just before it.
	 */
	private int breakText(String s, int maxWidth) {
		int size = mPaint.breakText(s, true, maxWidth, null);
		int len = 0;
		Matcher m = PATTERN_BUTTON.matcher(s);
		int count = 1;
		while(m.find() && size > m.start()){
			size = mPaint.breakText(s, true, maxWidth - getButtonWidth() * count, null) + len;
			if(size > m.start()){
				len += m.end() - m.start();
				s = s.substring(0,m.start()) + s.substring(m.end());
				size = mPaint.breakText(s, true, maxWidth - getButtonWidth() * count, null) + len;
				count++;
			}else {
				size = m.start();
				break;
			}
		}
		return size;
	}

	/**
	 * A line that contains a marker is as tall as a button, not the font.
	 */
	private int getLineHeight(String strLine) {
		Matcher m = PATTERN_BUTTON.matcher(strLine);
		if (m.find()) {
			return getButtonHeight() + lineSpace;
		}else {
			return getFont() + lineSpace;
		}
	}

	/**
	 * @param content 这个Paragraph里剩下的内容
	 * @return 返回数组，[0]为取出来的一个子窜，[1]为剩下的，[0]不包含换行符
	 */
	private String[] lineBreakPara(String content) {
		String[] rst = new String[2];
		// Splits at the earliest line break, taking "\r\n" as one break only when it comes first.
		// For "a\nb\r\nc", \r\n is at 3 but \n is at 1, so the result is ["a","b\r\nc"].
		int index = content.indexOf("\r\n");
		int splitlen = 2;
		int index1 = content.indexOf("\r");
		int index2 = content.indexOf("\n");
		if (index < 0) {
			index = index1;
			if (index < 0) {
				index = index2;
			}else if(index2 >= 0) {
				index = Math.min(index1, index2);
			}
			splitlen = 1;
		}else {
			if(index > Math.min(index1,index2)){
				index = Math.min(index1, index2);
				splitlen = 1;
			}
		}
		if (index < 0) {
			rst[0] = content;
			rst[1] = "";
		}else {
			rst[0] = content.substring(0, index);
			rst[1] = content.substring(index + splitlen);
		}
		return rst;
	}
	
	/**
	 * Page start offsets as an array, read by transform on a throwaway pager.
	 */
	public int[] getPagesCount(){
		int[] rst = new int[pagesWordCount.size()];
		for (int i = 0; i < rst.length; i++) {
			rst[i] = pagesWordCount.get(i);
		}
		return rst;
	}
	
	private int getButtonWidth() {
		return DisplayUtil.dip2px(context, 100);
	}

	private int getButtonHeight() {
		return DisplayUtil.dip2px(context, 50);
	}
	


	/**
	 * Matches {$readbutton.N}; group 1 holds the digits parsed into buttonType.
	 */
	private static Pattern PATTERN_BUTTON = Pattern.compile("\\{\\$readbutton\\.(\\d+)\\}");
}
