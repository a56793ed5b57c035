/*
 * Wraps a native library that lays out and draws image pages. The Java side keeps the layout
 * parameters and the last known page count. Each setter optionally calls apply, which sends every
 * parameter to native code and stores the returned page count. change lays out at a new size and
 * reports where a start position lands. dispose frees native resources once, and finalize calls it
 * as a fallback.
 */
package com.solleto.reader;

import android.graphics.Canvas;
import android.os.Build;

public class SolletoReaderImageResizer
{
	static
	{
	    // A load failure is only printed, so a later native call would throw UnsatisfiedLinkError.
	    try {
	    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    {
	        System.loadLibrary("SolletoReaderImageResizer");
	    }
	    else
	    {
	    	System.loadLibrary("FeikuReaderImageResizer4");
	    }
	    } catch(UnsatisfiedLinkError e) {
	        System.err.println("WARNING: Could not load library!");   
	    }
	}
	
	public SolletoReaderImageResizer(String[] files, int width, int height,int start)
	{
		// Uses the defaults: padding of 4 on every side, a line value of 4 and a space of 2.
		this(files, width, height, 4, 4, 4, 4, 4, 2,start);
	}
	
	public SolletoReaderImageResizer(String[] files, int width, int height, 
			int left, int top, int right, int bottom,
			int line, int space,int start)
	{
		this.files = files;
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.line = line;
		this.space = space;
		// xinit returns the page count for the initial layout.
		pages = xinit(files, width, height, 
				left, top, right, bottom, 
				line, space,start);
	}
	
	protected void finalize() throws Throwable
	{
		dispose();
		super.finalize();
	}
	
	public void dispose()
	{
		// The flag stops xrelease from running twice when dispose is called both explicitly and
		// from finalize.
		if(!disposed)
    	{
			disposed = true;
			xrelease();
    	}
	}
	
	public void apply()
	{
		pages = xapply(width, height, 
				left, top, right, bottom, 
				line, space);
	}
	
	public void setSize(int width, int height, boolean apply)
	{
		this.width = width;
		this.height = height;
		// Passing false lets a caller change several settings and then lay out once.
		if(apply)
		{
			apply();
		}
	}
	public int change(int width, int height, int start)
	{
		this.width = width;
		this.height = height;
		// xfind returns the position rather than the count, so the page count is read separately
		// through xpages.
		int result = xfind(width, height, 
				left, top, right, bottom, 
				line, space,start);
		pages = xpages();
		return result;
	}
	public int width()
	{
		return width;
	}
	
	public int height()
	{
		return height;
	}
	
	public void setPadding(int all, boolean apply)
	{
		setPadding(all, all, all, all, apply);
	}
	
	public void setPadding(int left, int top, 
			int right, int bottom, boolean apply)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		if(apply)
		{
			apply();
		}
	}
	
	public void setLineHeight(int value, boolean apply)
	{
		this.line = value;
		if(apply)
		{
			apply();
		}
	}
	
	public int lineHeight()
	{
		return line;
	}
	
	public void setWordSpace(int value, boolean apply)
	{
		this.space = value;
		if(apply)
		{
			apply();
		}
	}
	
	public int wordSpace()
	{
		return space;
	}
	
	public int pages()
	{
		return pages;
	}
	
	public boolean draw(Canvas canvas, int index)
	{
		// Indexes outside the current page count return false without reaching native code.
		if(index < 0 || index >= pages)
		{
			return false;
		}
		return xdraw(canvas, index);
	}
	
	private native int xinit(String[] files, int width, int height, 
			int left, int top, int right, int bottom,
			int line, int space,int start);
	private native void xrelease();
	private native int xapply(int width, int height, 
			int left, int top, int right, int bottom, 
			int line, int space);
	private native int xfind(int width, int height, 
			int left, int top, int right, int bottom,
			int line, int space, int start);
	private native int xpages();
	private native boolean xdraw(Canvas canvas, int index);
	

	private String[] files;
	private int width;
	private int height;
	private int left;
	private int top;
	private int right;
	private int bottom;
	private int line;
	private int space;
	private int pages;
	private boolean disposed = false;
}
