/*
 * Packs one book into a zip archive in the temp directory: an "index" entry holding an XML
 * description of the book and its chapters, then each file in the book's directory as a flat
 * entry. start drives the work, while getFileName and getBookDir build both paths from the bookid
 * given to the constructor, so book 7 gives the temp dir plus "7.tmp". start returns the archive
 * path only when the book directory exists. Otherwise, or on an I/O error, it returns an empty
 * string, even though an archive holding just the index may already be on disk.
 */
package com.solleto.util;

import android.content.Context;

import com.solleto.config.SystemConfig;
import com.solleto.operaction.BookOperation;
import com.solleto.operaction.ChapterOperation;
import com.solleto.pojo.Book;
import com.solleto.pojo.Chapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportUtil {

	private int bookid;
	private Context context;
	
	public ExportUtil(int bookid,Context context) {
		this.bookid = bookid;
		this.context = context;
	}
	
	public String start(){
		ZipOutputStream zos = null;
		try{
			// The false append flag overwrites any archive left from an earlier export of the same
			// book.
			zos = new ZipOutputStream(new FileOutputStream(new File(getFileName()),false));
			//压缩索引
			ZipEntry zNode = new ZipEntry("index");
			// A ZipOutputStream writes one entry at a time, so the index must be opened, written
			// and closed before any book file entry starts.
			zos.putNextEntry(zNode);
			byte[] buff = getIndex();
			zos.write(buff,0,buff.length);
			zos.closeEntry();
			//压缩文件夹
			File folder = new File(getBookDir());
			if(folder.exists()&&folder.isDirectory()){
				File[] files = folder.listFiles();
				// Only the top level of the directory is read, and each entry takes the bare file
				// name, so the archive has no folders.
				for(File file :files){
					ZipEntry node = new ZipEntry(file.getName());
					zos.putNextEntry(node);
					FileInputStream is = new FileInputStream(file);
					byte[] byBuff = new byte[1024 * 4];   
					try {
		            int bytesRead = 0;   
		            // read returns -1 at end of file, ending the loop; each pass copies at most 4
		            // KB.
		            while ((bytesRead = is.read(byBuff,0, byBuff.length)) > 0) {   
		                zos.write(byBuff,0, bytesRead);   
		            }  
					} finally {
						// Closing in finally releases the source file even when writing to the zip
						// fails.
						is.close();
					}
					zos.closeEntry();
				}
				// The finally block still runs after this return, so the archive is closed and
				// complete before the caller gets its path.
				return getFileName();
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(zos!=null){
				try{
					zos.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	private String getFileName(){
		return SystemConfig.getTempDir()+bookid+".tmp";
	}
	
	/**
	 * Each value is wrapped in CDATA so markup characters in names and summaries pass through
	 * unescaped. Null fields become the text "null" through string concatenation.
	 */
	private byte[] getIndex(){
		BookOperation bookOper = new BookOperation(context);
		ChapterOperation chapterOper = new ChapterOperation(context);
		Book book = bookOper.queryById(bookid);
		ArrayList<Chapter> mList = chapterOper.queryChapterByBook(bookid);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
		sb.append("<Book>\r\n");
		sb.append("<BookName><![CDATA["+book.getName()+"]]></BookName>\r\n");
		sb.append("<Author><![CDATA["+book.getAuthor()+"]]></Author>\r\n");
		sb.append("<BookUrl><![CDATA["+book.getBookUrl()+"]]></BookUrl>\r\n");
		sb.append("<From><![CDATA["+book.getFrom()+"]]></From>\r\n");
		sb.append("<FromId><![CDATA["+book.getFromId()+"]]></FromId>\r\n");
		sb.append("<IsVip><![CDATA["+book.getIsVip()+"]]></IsVip>\r\n");
		// Only the file name is kept, matching the flat, folder-free entry names that start
		// writes.
		File imagefile = new File(book.getImage());
		sb.append("<Image><![CDATA["+imagefile.getName()+"]]></Image>\r\n");
		sb.append("<ListUrl><![CDATA["+book.getListUrl()+"]]></ListUrl>\r\n");
		sb.append("<Summary><![CDATA["+book.getSum()+"]]></Summary>\r\n");
		sb.append("<Type><![CDATA["+book.getType()+"]]></Type>\r\n");
		sb.append("<UpdateSize><![CDATA["+book.getUpdateSize()+"]]></UpdateSize>\r\n");
		sb.append("<UpdateUrl><![CDATA["+book.getUpdateUrl()+"]]></UpdateUrl>\r\n");
		sb.append("<Url><![CDATA["+book.getUrl()+"]]></Url>\r\n");
		Chapter tempChapter = null;
		for(Iterator<Chapter> it = mList.iterator();it.hasNext();){
			tempChapter = it.next();
			sb.append("<Chapter>\r\n");
			sb.append("<ChapterId><![CDATA["+tempChapter.getChapterId()+"]]></ChapterId>\r\n");
			sb.append("<Downloaded><![CDATA["+tempChapter.getDownloaded()+"]]></Downloaded>\r\n");
			String imgs = "";
			if(tempChapter.getPath()!=null){
				// A path list such as "/x/1.jpg,/x/2.jpg" becomes "1.jpg,2.jpg", and the trailing
				// comma is cut off below. A null path leaves Path empty.
				String[] ims = tempChapter.getPath().split(",");
				File file = null;
				for(String im :ims){
					file =  new File(im);
					imgs+=file.getName()+",";
				}
				imgs = imgs.substring(0,imgs.length()-1);
			}
			sb.append("<Path><![CDATA["+imgs+"]]></Path>\r\n");
			sb.append("<BookUrl><![CDATA["+tempChapter.getBookUrl()+"]]></BookUrl>");
			sb.append("<ChapterName><![CDATA["+tempChapter.getChapterName()+"]]></ChapterName>");
			sb.append("<CKey><![CDATA["+tempChapter.getCKey()+"]]></CKey>");
			sb.append("<FromId><![CDATA["+tempChapter.getFromId()+"]]></FromId>");
			sb.append("<IsVip><![CDATA["+tempChapter.getIsVip()+"]]></IsVip>");
			sb.append("<Order><![CDATA["+tempChapter.getOrder()+"]]></Order>");
			sb.append("<Type><![CDATA["+tempChapter.getType()+"]]></Type>");
			sb.append("<Url><![CDATA["+tempChapter.getUrl()+"]]></Url>");
			sb.append("</Chapter>\r\n");
		}
		sb.append("</Book>");
		return sb.toString().getBytes();
	}
	
	private String getBookDir(){
		return SystemConfig.getBookDir()+bookid;
	}
}
