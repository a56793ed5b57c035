/*
 * Background service that starts each requested Download thread at most once and forgets it when a
 * status broadcast reports it finished. Downloads arrive serialized in STARTDOWNLOAD intents and
 * are keyed by type and id. The inner receiver listens for DOWNLOAD_UPDATESTATUS from those
 * threads, releases the matching entry and removes it, so the same key can start again.
 */
package com.solleto.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.webkit.CookieSyncManager;

import java.util.HashMap;

public class DownloadService extends Service {

	public static final String STARTSERVICE = "com.solleto.download.start";
	
	/**
	 * -- 更新状态
	 */
	public static final String DOWNLOAD_UPDATESTATUS = "com.solleto.download.updatestatus";
	
	/**
	 * -- 启动下载
	 */
	public static final String STARTDOWNLOAD = "com.solleto.download.startdownload";
	/**
	 * Holds the same action string as STARTDOWNLOAD, so an intent with either action takes the
	 * download branch in onStart.
	 */
	public static final String STARTUPDATE = "com.solleto.download.startdownload";
	
	private DownloadReceiver downloadReceiver;
	
	/**
	 * Keyed by type, an underscore and the download id; onStart and the receiver both run on the
	 * main thread.
	 */
	private HashMap<String,Download> threadPool = new HashMap<String,Download>();
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		CookieSyncManager.createInstance(this.getApplicationContext());
		
		downloadReceiver = new DownloadReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DOWNLOAD_UPDATESTATUS);
		registerReceiver(downloadReceiver, filter);
	}



	@SuppressWarnings("deprecation")
	public void onStart(Intent intent,int startId){
		// A service the system restarts after its process was killed gets no intent.
		if(intent == null){
			return;
		}
		if(STARTDOWNLOAD.equals(intent.getAction())){
			Download download = (Download) intent.getSerializableExtra("download");
	        download.setContext(this);
	        
	        // A key already in the map means that download is still running, so a repeated request
	        // is ignored.
	        if(threadPool.containsKey(download.getType() + "_" + download.getDownloadId()) == false ){
	        	download.start();
	        	threadPool.put(download.getType() + "_" + download.getDownloadId(), download);
	        }
		}else if(STARTUPDATE.equals(intent.getAction())){
		}
	}
	
	public void onDestroy() {
		this.unregisterReceiver(downloadReceiver);
	} 
	
	private class DownloadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			String id = intent.getStringExtra("id");
			id = id.substring(0, id.lastIndexOf("_"));
			
			int totalsize = intent.getIntExtra("totalsize", 0);
			int downloadedsize = intent.getIntExtra("downloadedsize", 0);
			
			// A download counts as finished when the downloaded count reaches the total. Missing
			// extras read as 0, so a broadcast without sizes also counts as finished.
			if(totalsize <= downloadedsize){
				if(threadPool.get(type + "_" + id) != null){
					threadPool.get(type + "_" + id).release();
					threadPool.remove(type + "_" + id);
				}
			}
		}
	}
}
