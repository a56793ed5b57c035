/*
 * Imports one book from a zip archive into the app's book and chapter storage. start opens the
 * archive and parses its "index" entry into a Book and a Chapter list. importBook then stores the
 * book, creates its directory and copies its image, and importChapter stores each chapter and
 * copies its content file and pictures. The open ZipFile, the new book id and the book directory
 * are shared through fields set along this path, so copyFile works only after importBook has set
 * bookDir. Exceptions escaping these steps end the import in start, where the archive is then
 * closed.
 */
package com.solleto.util;

import android.content.Context;

import com.solleto.config.SystemConfig;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.Chapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ImportUtil {

	private String path;
	private Context context;
	private ZipFile zf;
	private Book book;
	private ArrayList<Chapter> chapters;
	private int bookid;
	private String bookDir;

	public ImportUtil(String path, Context context) {
		this.path = path;
		this.context = context;
	}

	/**
	 * Does nothing when the file is missing, the archive has no "index" entry or the index parses
	 * to null.
	 */
	public void start() {
		File file = new File(this.path);
		if (file.exists()) {
			try {
				zf = new ZipFile(file);
				ZipEntry en = zf.getEntry("index");
				if (en != null) {
					XML index = KXMLparser.parser(zf.getInputStream(en));
					if (index != null) {
						this.parseBook(index);
						this.importBook();
						// Chapters go in index order. An exception other than IOException from one
						// chapter reaches the catches below and skips the remaining chapters.
						for (Chapter chapter : this.chapters) {
							importChapter(chapter);
						}
					}
				}
			} catch (ZipException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// closing the archive closes every entry stream it handed out
				try {
					if (zf != null)
						zf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Absent elements leave the field at its default. Integer.parseInt throws
	 * NumberFormatException on non-numeric text, which reaches start before anything is stored.
	 * Boolean.parseBoolean gives true only for "true", ignoring case.
	 */
	private void parseBook(XML xml) {
		this.book = new Book();
		// bookname
		XML node = xml.find1stByName("BookName");
		if (node != null) {
			this.book.setName(node.getText());
		}
		// author
		node = xml.find1stByName("Author");
		if (node != null) {
			this.book.setAuthor(node.getText());
		}
		// bookurl
		node = xml.find1stByName("BookUrl");
		if (node != null) {
			this.book.setBookUrl(node.getText());
		}
		// from
		node = xml.find1stByName("From");
		if (node != null) {
			this.book.setFrom(node.getText());
		}
		// fromid
		node = xml.find1stByName("FromId");
		if (node != null) {
			this.book.setFromId(node.getText());
		}
		// isvip
		node = xml.find1stByName("IsVip");
		if (node != null) {
			this.book.setIsVip(Boolean.parseBoolean(node.getText()));
		}
		// image
		node = xml.find1stByName("Image");
		if (node != null) {
			this.book.setImage(node.getText());
		}
		// listurl
		node = xml.find1stByName("ListUrl");
		if (node != null) {
			this.book.setListUrl(node.getText());
		}
		// summary
		node = xml.find1stByName("Summary");
		if (node != null) {
			this.book.setSum(node.getText());
		}
		// type
		node = xml.find1stByName("Type");
		if (node != null) {
			this.book.setType(Integer.parseInt(node.getText()));
		}
		// updatesize
		node = xml.find1stByName("UpdateSize");
		if (node != null) {
			this.book.setUpdateSize(Integer.parseInt(node.getText()));
		}
		// updateurl
		node = xml.find1stByName("UpdateUrl");
		if (node != null) {
			this.book.setUpdateUrl(node.getText());
		}
		// url
		node = xml.find1stByName("Url");
		if (node != null) {
			this.book.setUrl(node.getText());
		}
		this.chapters = new ArrayList<Chapter>();
		Vector<XML> nodes = xml.findByName("Chapter");
		Chapter chapter;
		for (XML chapterNode : nodes) {
			chapter = new Chapter();
			// chapterid
			node = chapterNode.find1stByName("ChapterId");
			if (node != null) {
				chapter.setChapterId(Integer.parseInt(node.getText()));
			}
			// downloaded
			node = chapterNode.find1stByName("Downloaded");
			if (node != null) {
				chapter.setDownloaded(Boolean.parseBoolean(node.getText()));
			}
			// path
			node = chapterNode.find1stByName("Path");
			if (node != null) {
				chapter.setPath(node.getText());
			}
			// bookurl
			node = chapterNode.find1stByName("BookUrl");
			if (node != null) {
				chapter.setBookUrl(node.getText());
			}
			// chaptername
			node = chapterNode.find1stByName("ChapterName");
			if (node != null) {
				chapter.setChapterName(node.getText());
			}
			// ckey
			node = chapterNode.find1stByName("CKey");
			if (node != null) {
				chapter.setCKey(Integer.parseInt(node.getText()));
			}
			// fromid
			node = chapterNode.find1stByName("FromId");
			if (node != null) {
				chapter.setFromId(node.getText());
			}
			// isvip
			node = chapterNode.find1stByName("IsVip");
			if (node != null) {
				chapter.setIsVip(Boolean.parseBoolean(node.getText()));
			}
			// order
			node = chapterNode.find1stByName("Order");
			if (node != null) {
				chapter.setOrder(Integer.parseInt(node.getText()));
			}
			// type
			node = chapterNode.find1stByName("Type");
			if (node != null) {
				chapter.setType(Integer.parseInt(node.getText()));
			}
			// url
			node = chapterNode.find1stByName("Url");
			if (node != null) {
				chapter.setUrl(node.getText());
			}
			this.chapters.add(chapter);
		}
	}

	/**
	 * Throws when a book with the same Url is already stored; start catches it, so no chapters are
	 * imported.
	 */
	private void importBook() throws Exception {
		BookOperation bop = new BookOperation(context);
		Book tmp = bop.queryByDownloadUrl(this.book.getUrl());
		if (tmp != null) {
			throw new Exception("该书已存在");
		}
		this.bookid = bop.insert(this.book);
		this.book.setId(this.bookid);
		this.makeBookDir();
		// imagePath
		String imagePath = this.copyFile(this.book.getImage());
		if (imagePath.length() > 0) {
			this.book.setImage(imagePath);
			bop.update(this.book);
		}
	}

	private void importChapter(Chapter chapter) {
		ChapterOperation cop = new ChapterOperation(context);
		chapter.setBookId(this.bookid);
		// Every chapter is inserted so that its database id cid can name its content file; only
		// chapters marked downloaded go through the copying below.
		int cid = cop.insert(chapter);
		if (chapter.getDownloaded()) {
			boolean flag = false;
			// Looked up by the index's ChapterId, which is overwritten with cid only at the end.
			ZipEntry en = zf.getEntry(chapter.getChapterId() + ".xml");
			if (en != null) {
				flag = true;
				XML xml;
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(new File(this.bookDir + "/"
							+ cid + ".xml"), false);
					xml = KXMLparser.parser(zf.getInputStream(en));
					XML xmlPath = xml.find1stByName("path");
					// split path and copy the pics
					String[] paths = xmlPath.getText().split(",");
					String tmpPath;
					String resultPath = "";
					for (String path : paths) {
						tmpPath = path
								.substring(path.lastIndexOf("/") + 1);
						tmpPath = this.copyFile(tmpPath);
						if (tmpPath.length() > 0) {
							resultPath += tmpPath + ",";
						}
					}
					// Drops the trailing comma; the text stays empty when no picture was copied.
					xmlPath.setText(resultPath.length() > 0 ? resultPath.substring(0,resultPath.length()-1) : resultPath);
					byte[] bs = KXMLparser.outPutXML(xml);
					out.write(bs, 0, bs.length);
				} catch (IOException e) {
					e.printStackTrace();
					// no chapter file, so the chapter is not downloaded
					flag = false;
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				//pics
				String tmpPath = chapter.getPath();
				if(tmpPath.length()>0){
					String[] paths = tmpPath.split(",");
					tmpPath = "";
					String path;
					for(String str:paths){
						path = this.copyFile(str);
						if(path.length()>0){
							tmpPath += path + ",";
							flag = true;
						}
					}
					chapter.setPath(tmpPath.length() > 0 ? tmpPath.substring(0,tmpPath.length()-1) : tmpPath);
				}
			}
			// The index's Downloaded flag is replaced by whether content or pictures were found
			// here.
			chapter.setDownloaded(flag);
			chapter.setChapterId(cid);
			cop.update(chapter);
		}
	}

	private String makeBookDir() {
		// The id is appended to SystemConfig.getBookDir() with no separator added. mkdir creates
		// no parent directories, and its result is ignored.
		this.bookDir = SystemConfig.getBookDir() + this.bookid;
		File file = new File(this.bookDir);
		file.mkdir();
		return this.bookDir;
	}

	/**
	 * Returns the local path, or "" when the entry is missing, would land outside bookDir, or
	 * writing fails, for example because the name has a subdirectory not yet created.
	 */
	private String copyFile(String entryname) {
		ZipEntry enFile = zf.getEntry(entryname);
		if (enFile != null) {
			FileOutputStream out = null;
			try {
				File target = new File(bookDir + "/" + entryname);
				if (!isInsideBookDir(target)) {
					return "";
				}
				out = new FileOutputStream(target, false);
				InputStream in = zf.getInputStream(enFile);
				byte[] bs = new byte[4096];
				int size;
				while ((size = in.read(bs, 0, bs.length)) > 0) {
					out.write(bs, 0, size);
				}
				return bookDir + "/" + entryname;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return "";
	}

	/**
	 * Compares canonical paths so that "." and ".." are resolved first. The added separator
	 * rejects bookDir itself and siblings sharing its prefix, such as ".../55/a.jpg" against base
	 * ".../5".
	 */
	private boolean isInsideBookDir(File file) throws IOException {
		String base = new File(bookDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.startsWith(base + File.separator);
	}
}
