/*
 * Static file and image helpers: copying a file, deleting a file or directory tree while sparing
 * one name, and turning a cover image from a URL, a local path or the bundled default into JPEG
 * thumbnail bytes. getThumbData hands its scaled bitmap to bmpToByteArray, which compresses and
 * recycles it.
 */
package com.solleto.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solleto.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class FileUtil {
	public final static int BUFFER_SIZE = 32 * 1024;

	/**
	 * Returns true only when the source exists and every byte was copied. A missing source or an
	 * I/O error gives false. The destination is overwritten, and both streams are closed in
	 * finally on every path.
	 */
	public static boolean copyFile(File src, File des) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			if (src.exists()) {
				fis = new FileInputStream(src);
				fos = new FileOutputStream(des, false);
				byte[] buffer = new byte[BUFFER_SIZE];
				int len = 0;
				while ((len = fis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
				fos.flush();
				return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
	
	public static void deleteFile(File file){
		deleteFile(file,"");
	}

	/**
	 * Children are deleted before their directory, since a directory must be empty to be deleted.
	 * Any entry named like ex, ignoring case, is kept, and so are the directories above it,
	 * because their delete then fails.
	 */
	public static void deleteFile(File file,String ex) {
		if (file.exists()) {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					deleteFile(f,ex);
				}
			}
			if(!(file.getName().toLowerCase().equals(ex.toLowerCase())))
				file.delete();
		}
	}
	
	public static byte[] getThumbData(Context context,String imgPath){
		Bitmap bmp = null;
		if(imgPath.startsWith("http://")){
			try {
				bmp = BitmapFactory.decodeStream(new URL(imgPath).openStream());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			File file = new File(imgPath);
			if(file.exists()){
				bmp = BitmapFactory.decodeFile(imgPath);
			}
		}
		if(bmp==null){
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
		}
		Bitmap thumbBmp = null;
		
		// The longer side is scaled to 150 and the other keeps the ratio with integer division.
		// For example, 600x400 becomes 150x100 and 300x600 becomes 75x150.
		if(bmp.getWidth()>bmp.getHeight()){
			thumbBmp = Bitmap.createScaledBitmap(bmp, 150, bmp.getHeight()*150/bmp.getWidth(), true);
		}else{
			thumbBmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth()*150/bmp.getHeight(), 150, true);
		}
		// createScaledBitmap may hand back the source itself when the size already fits
		if(thumbBmp!=bmp){
			bmp.recycle();
		}
		// needRecycle is true, so the thumbnail is freed after compression and the caller holds
		// only the bytes.
		return bmpToByteArray(thumbBmp, true);
	}
	
	private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality 100 keeps the most JPEG detail, so the output is larger.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
