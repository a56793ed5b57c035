/*
 * Turns one chapter into a pager of pages for a given width, height and font. The constructor and
 * reload both call load. load loads the chapter, chooses a text or image pager, or a text page
 * with a notice, and then releases the chapter's data. Page lookup, font change and transform are
 * passed to the pager. reload first copies the path, key, type and downloaded flag of a stored
 * chapter from the database, then rebuilds the pager.
 */
package com.solleto.adapter;

import android.content.Context;

import com.solleto.operaction.ChapterOperation;
import com.solleto.read.Chapter;
import com.solleto.reader.ImagePager;
import com.solleto.reader.Pager;
import com.solleto.reader.TextPager;
import com.solleto.util.StringUtil;

public class ChapterAdapter {
	private Context context;
	/**
	 * Set by every path through load, so dispose and the delegating methods can use it once the
	 * constructor returns.
	 */
	private Pager pager = null;
	/**
	 * Passed only to ImagePager.
	 */
	private int index;
	private Chapter chapter;
	private int width;
	private int height;
	private int font;

	public ChapterAdapter(Context context, Chapter chapter, int width,
			int height, int font, int index) {
		this.context = context;
		this.chapter = chapter;
		this.width = width;
		this.height = height;
		this.font = font;
		this.index = index;
		load();
	}

	// 根据页数获取数据
	public Pager.PageResult getOrder(int order) {
		// Returns null when the pager has no pages or the order is at or past the page count.
		if (order < size() && size() != 0) {
			return pager.get(order);
		} else {
			return null;
		}
	}

	/**
	 * 更改字体，返回新页数
	 * 
	 * @param font
	 * @return
	 */
	public int setFont(int font, int order) {
		// Passes the change to the pager, which returns the new page number for the given order.
		return pager.changeFont(font, order);
	}

	public int transform(int font, int order) {
		return pager.transform(font, order);
	}

	public int size() {
		// Reports 0 pages while there is no pager.
		return pager == null ? 0 : pager.size();
	}

	public Chapter getChapter() {
		return chapter;
	}

	// 从数据库更新下载状态
	public void reload() {
		// 已下载的处理，更新chapter属性
		if (chapter instanceof com.solleto.pojo.Chapter) {
			// Only the stored-chapter subtype is refreshed; it is read by its chapter id.
			com.solleto.pojo.Chapter c = new ChapterOperation(context)
					.queryById(((com.solleto.pojo.Chapter) chapter)
							.getChapterId());
			((com.solleto.pojo.Chapter) chapter).setPath(c.getPath());
			((com.solleto.pojo.Chapter) chapter).setCKey(c.getCKey());
			((com.solleto.pojo.Chapter) chapter).setType(c.getType());
			((com.solleto.pojo.Chapter) chapter).setDownloaded(c.getDownloaded());
		}
		// Rebuilds the pager from the refreshed fields.
		load();
	}

	// 得到解密后的数据
	private byte[] decode(byte[] data, int k) {
		// 是密文
		if (k != 0) {
			// The key is written as hex and turned into bytes. Each data byte has the key byte at
			// i mod key length subtracted, and the result wraps as a byte: 0x05 minus 0x12 gives
			// 0xF3. With a 2-byte key, indexes 0, 1 and 2 use key bytes 0, 1 and 0. The array is
			// changed in place and the same array is returned.
			String hex = Integer.toHexString(k);
			byte[] hexByte = StringUtil.hexStringToBytes(hex);
			int len = hexByte.length;

			for (int i = 0; i < data.length; i++) {
				byte a = data[i];
				byte b = hexByte[i % len];
				byte c = (byte) (a - b);
				data[i] = c;
			}
			return data;
		} else {
			return data;
		}
	}

	/**
	 * 加载本章内容
	 */
	private void load() {
		// Loads the chapter first; each branch below releases it once the pager holds its content.
		chapter.load();
		// A stored chapter that is not downloaded gets a one-page notice instead of content.
		if (chapter instanceof com.solleto.pojo.Chapter
				&& !((com.solleto.pojo.Chapter) chapter).getDownloaded()) {
			pager = new TextPager(context, font, width, height, "本章未下载");
			chapter.release();
			return;
		} else {
			// Text chapters: a VIP chapter with key 0 gets a notice, null text gets an error page,
			// and other text becomes the page content.
			if (chapter.getType() == Chapter.TYPE_TEXT) {
				String content;
				// 是vip，未登录
				if (chapter.getIsVip() && chapter.getCKey() == 0) {
					content = "本章是vip内容，请验证后再阅读";
				} else {
					// vip 、非vip都可能有错
					if (chapter.getText() == null) {
						if (chapter instanceof com.solleto.pojo.Chapter) {
							// The stored-chapter version of the error page lists three steps; the
							// other version lists two.
							content = "章节内容错误\r\n1、可使用{$readbutton.1}功能，重下该章。\r\n"
									+ "2、需登录或订阅才可阅读的章节，请{$readbutton.2}登录并订阅章节后 重新使用。\r\n"
									+ "3、使用{$readbutton.3}功能，将错误的书籍名称及网站地址提交给我们。";
				
						}else {
							content="章节内容错误\r\n1、需登录或订阅才可阅读的章节，请{$readbutton.2}登录并订阅章节后 重新使用。\r\n"
									+ "2、使用{$readbutton.3}功能，将错误的书籍名称及网站地址提交给我们。";
						}
					} else {
						// vip解密后为明文，非vip直接为明文
						if (chapter.getIsVip()) {
							// VIP bytes are decoded with the chapter key, turned into a String
							// with the platform default charset, and then passed through
							// replaceHtml.
							content = StringUtil.replaceHtml(new String(
									decode(chapter.getText(),
											chapter.getCKey())));
						} else {
							content = StringUtil.replaceHtml(new String(chapter
									.getText()));
						}
					}
				}
				pager = new TextPager(context, font, width, height, content);
			} else {
				// Non-text chapters use ImagePager when images are present; otherwise they get the
				// same error page as text chapters.
				if (chapter.getImages() != null) {
					pager = new ImagePager(context, chapter.getImages(), width,
							height, font, index);
				} else {
					String content;
					if (chapter instanceof com.solleto.pojo.Chapter) {
						content = "章节内容错误\r\n1、可使用{$readbutton.1}功能，重下该章。\r\n"
								+ "2、需登录或订阅才可阅读的章节，请{$readbutton.2}登录并订阅章节后 重新使用。\r\n"
								+ "3、使用{$readbutton.3}功能，将错误的书籍名称及网站地址提交给我们。";
		
					}else {
						content="章节内容错误\r\n1、需登录或订阅才可阅读的章节，请{$readbutton.2}登录并订阅章节后 重新使用。\r\n"
								+ "2、使用{$readbutton.3}功能，将错误的书籍名称及网站地址提交给我们。";
					}
					pager = new TextPager(context, font, width, height, content);
				}
			}
			chapter.release();
		}

	}
	
	public void dispose(){
		// Frees the pager that load built.
		pager.dispose();
	}

}
