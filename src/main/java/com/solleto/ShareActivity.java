/*
 * Connects to the device named in the intent and streams the book, exported as a file, to it with
 * a progress bar. onCreate reads the extras, registers the ShareClient receiver for network state
 * changes and calls connect(); a false result closes the screen. mHandler reacts to client and
 * sender messages: a state message with STATE_CONNECTED starts sendData(), 7 shows the progress
 * bar, MESSAGE_WRITE updates it, and 11 or 12 toast and finish. sendData() exports on a background
 * thread and writes a length prefix followed by the file bytes.
 */
package com.solleto;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solleto.transport.ShareClient;
import com.solleto.transport.ShareService;
import com.solleto.util.ExportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareActivity extends Activity {
	private int bookid;
	private int mDeviceType;
	private String mDeviceName;
	private ShareClient mClient;
	private TextView message;
	private Button btnShare;
	private ProgressBar progress;
	/**
	 * Sent by the sender thread, with bytes sent so far in arg1 and the total length in arg2.
	 */
	private static final int MESSAGE_WRITE = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle("分享");
		bookid = getIntent().getIntExtra("bookid", 0);
		mDeviceType = getIntent().getIntExtra("device_type",
				SelectShareActivity.DEVICE_TYPE_WIFI);
		mDeviceName = getIntent().getStringExtra("device_name");
		setContentView(R.layout.share);

		DisplayMetrics dm = this.getResources().getDisplayMetrics();

		WindowManager.LayoutParams p = getWindow().getAttributes();
		// 宽度
		p.width = (int) (dm.widthPixels * 0.9);

		message = (TextView) findViewById(R.id.message);
		btnShare = (Button) findViewById(R.id.btnshare);
		progress = (ProgressBar) findViewById(R.id.progress);
		btnShare.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		mClient = ShareClient.getInstance(this, mHandler);
		this.registerReceiver(mClient.mReceiver, new IntentFilter(
				WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// On failure the screen finishes, but the title below is still set before onCreate
		// returns.
		if (!mClient.connect(mDeviceName)) {
			Toast.makeText(getApplicationContext(), "连接失败", Toast.LENGTH_SHORT)
					.show();
			this.finish();
		}
		setTitle("正在连接客户端...");
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// A connection-state message; only STATE_CONNECTED starts the transfer, and other
			// states are ignored.
			case 2:
				switch (msg.arg1) {
				case ShareService.STATE_CONNECTED:
					sendData();
					break;
				default:
					break;
				}
				break;
			case MESSAGE_WRITE:
				// Multiplies before dividing so integer division does not drop to 0, e.g. 8192 of
				// 20480 bytes gives 40; in long, so a large book does not overflow.
				progress.setProgress((int) (100L * msg.arg1 / msg.arg2));
				break;
			case 7:
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				message.setText("开始发送数据...");
				break;
			case 11:
				Toast.makeText(getApplicationContext(), "发送完毕",
						Toast.LENGTH_SHORT).show();
				ShareActivity.this.finish();
				break;
			case 12:
				Toast.makeText(getApplicationContext(), "连接失败",
						Toast.LENGTH_SHORT).show();
				ShareActivity.this.finish();
				break;
			}
		}
	};

	private void sendData() {
		// 开线程读取导出的文件并发送
		message.setText("正在准备数据...");
		// File reading and network writes run off the UI thread, and every UI change is posted
		// back through mHandler.
		new Thread() {
			public void run() {
				ExportUtil exUtil = new ExportUtil(bookid, ShareActivity.this);
				String zipfilename = exUtil.start();
				// Sent before the file is checked, so the progress bar appears even if nothing is
				// then sent.
				mHandler.obtainMessage(7, -1, -1, null).sendToTarget();
				if (zipfilename.length() > 0) {
					File f = new File(zipfilename);
					if (f.exists()) {
						FileInputStream is = null;
						try {
							is = new FileInputStream(f);
							// The number of bytes available when the stream opens is taken as the
							// total, sent first and used as the progress denominator.
							int len = is.available();
							// The receiver gets this length before any file bytes.
							mClient.writeInt(len);
							byte[] send = new byte[4096];
							int size;
							int writesize = 0;
							// An empty file ends the loop at once, so no MESSAGE_WRITE is sent and
							// the progress division never meets a zero total.
							while ((size = is.read(send, 0, send.length)) > 0) {
								mClient.write(send, size);
								writesize += size;
								mHandler.obtainMessage(MESSAGE_WRITE,
										writesize, len, null).sendToTarget();
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							// reported like a failed connection, which ends the screen
							mHandler.obtainMessage(12).sendToTarget();
						} catch (IOException e) {
							e.printStackTrace();
							mHandler.obtainMessage(12).sendToTarget();
						} finally {
							try {
								if (is != null)
									is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}
				}
			}
		}.start();

	}

	public void finish() {
		super.finish();
		// The client is stopped and the receiver released when the screen closes, including the
		// early finish after a failed connect.
		mClient.stop();
		unregisterReceiver(mClient.mReceiver);
	}

}
