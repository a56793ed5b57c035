package com.solleto.util;

public class Parser {
	static {
		try {
			System.loadLibrary("parser");
		} catch (UnsatisfiedLinkError e) {
			System.err
					.println("WARNING: Could not load parser library!");
		}
	}

	private boolean disposed;
	
	/**
	 * Only one Parser may be live in the process at a time. The constructor blocks until the
	 * previous one is disposed or finalized.
	 */
	private static volatile boolean token = false;

	private boolean parsed;

	public Parser(String html) {
		// An interrupted wait holds no token, so the parser starts disposed and frees none.
		this.disposed = !Parser.waitToken();
		if (!this.disposed)
			this.parsed =  this.load(html);
	}

	public boolean getParsed() {
		if (this.disposed)
			return false;
		return this.parsed;
	}

	public String[] eval(String str) {
		if (this.disposed)
			return new String[] {};
		String[] result = this.excute(str);
		if (result == null)
			return new String[] {};
		return result;
	}

	public void dispose() {
		if (!this.disposed) {
			this.disposed = true;
			try {
				this.release();
			} finally {
				// freed even when release fails, or every later Parser would wait for ever
				Parser.freeToken();
			}
		}
	}

	protected void finalize() throws Throwable {
		this.dispose();
		super.finalize();
	}

	private native boolean load(String str);

	private native String[] excute(String str);

	private native void release();

	/**
	 * Polls every 10 ms while holding the class lock. freeToken is not synchronized, so it can
	 * still release the token; the token is volatile, so the poll sees it. An interrupt ends the
	 * wait with false and leaves the thread interrupted.
	 */
	public static synchronized boolean waitToken() {
		while (Parser.token) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		Parser.token = true;
		return true;
	}

	public static void freeToken() {
		Parser.token = false;
	}
}
