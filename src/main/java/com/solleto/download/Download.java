/*
 * Base for a download that runs as its own thread and is serializable, so it can travel inside an
 * Intent extra to DownloadService. Subclasses supply the type, id, download work and release.
 * Progress goes out through notifyStatus broadcasts, which the service reads to drop finished
 * work.
 */
package com.solleto.download;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.Map;

public abstract class Download extends Thread implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by setContext after the object arrives in the service; notifyStatus needs it.
	 */
	protected Context context;
	
	private int totalSize;
	
	private int downloadedSize;
	
	public int getTotalSize() {
		return totalSize;
	}
	
	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}
	
	public int getDownloadedSize() {
		return downloadedSize;
	}
	
	public void setDownloadedSize(int downloadedSize) {
		this.downloadedSize = downloadedSize;
	}
	
	/**
	 * 初始化参数
	 */
	public abstract void init(Context context);
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		// A download that fails ends with what it stored: its status then lets DownloadService drop
		// it, so that the same download can be asked for again.
		try{
			startDownload();
		}catch (Exception e) {
			e.printStackTrace();
			setTotalSize(getDownloadedSize());
			notifyStatus(0, null);
		}
	}
	
	/**
	 * 获取下载类别
	 * @return
	 */
	public abstract String getType();
	
	/**
	 * 获取下载唯一标识
	 * @return
	 */
	public abstract String getDownloadId();
	
	/**
	 * 启动下载
	 */
	public abstract void startDownload();
	
	protected void notifyStatus(int status, Map<String, String> params) {
		Intent updatestatus = new Intent(DownloadService.DOWNLOAD_UPDATESTATUS);
		updatestatus.putExtra("type", getType());
		// The status is appended after an underscore and the receiver cuts at the last one, so id
		// 42 with status 3 is sent as 42_3 and read back as 42.
		updatestatus.putExtra("id", getDownloadId() + "_" + status);
		updatestatus.putExtra("totalsize", totalSize);
		updatestatus.putExtra("downloadedsize", downloadedSize);
		if(null != params){
			for(String key : params.keySet()){
				updatestatus.putExtra(key, params.get(key));
			}
		}
		context.sendBroadcast(updatestatus);
	}
	
	/**
	 * 释放资源
	 */
	public abstract void release();
	
}
