/*
 * Shows the receiving side of a device-to-device share as a narrow dialog-style screen driven by
 * messages from a shared ShareService. onCreate takes the service instance with this screen's
 * handler attached, so each status the service posts updates the label or the progress bar. When
 * the screen closes, finish() puts the service back into listening.
 */
package com.solleto;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solleto.transport.ShareService;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * 多设备分享目标设备页面
 *
 */
public class AcceptShareActivity extends Activity {
	private ShareService mService = null;
	private TextView message;
	private Button btnShare;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle("接收分享");
		setContentView(R.layout.share);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 獲取對話框當前的參數值

		// Width is 90% of the screen width, truncated to int; for example, 1080 px gives 972.
		p.width = (int) (dm.widthPixels * 0.9);

		message = (TextView) findViewById(R.id.message);
		btnShare = (Button) findViewById(R.id.btnshare);
		progress = (ProgressBar) findViewById(R.id.progress);
		btnShare.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		// The handler passed here is how the service reports back, so its messages drive the
		// switch in mHandler.
		mService = ShareService.getInstance(this, mHandler);
		
		message.setText("开始接收数据...");
		progress.setVisibility(View.VISIBLE);
		progress.setProgress(0);
	}

	@Override
	public void finish() {
		super.finish();

		// This runs on every close, including cases 6 and 11, so the service goes back to
		// listening after each share.
		mService.listen();
	}

	// The Handler that gets information back from the ShareService
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what selects the step: 1 is a state change (new state in arg1), 3 starts
			// receiving, 4 ends the transfer, 5 is progress, 6 closes on success and 11 closes on
			// a lost connection.
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case ShareService.STATE_CONNECTED:
					message.setText("已建立连接，等待接收数据...");
					break;
				}
				break;
			case 3:
				message.setText("开始接收数据...");
				progress.setVisibility(View.VISIBLE);
				progress.setProgress(0);
				break;
			case 4:
				// The transfer is over here, so the link is dropped before the label switches to
				// the parsing notice.
				mService.disconnect();
				message.setText("开始解析数据...");
				break;
			case 5:
				// Percent done from bytes received (arg1) over total (arg2), e.g. 50 of 200 gives
				// 25; arg2 must not be 0. Counted in long, so a large book does not overflow.
				progress.setProgress((int) ((msg.arg1 * 100L) / msg.arg2));
				break;
			case 6:
				// finish() also restarts listening, and the analytics event is sent after that.
				finish();
				
				MobclickAgent.onEvent(AcceptShareActivity.this, "share","bluetooth");
				break;
			case 11:
				TispToastFactory.getToast(AcceptShareActivity.this, "连接中断").show();
				finish();
				break;
			}
		}
	};

	public static final int REQUEST_ENABLE_BT = 2;
	public static final int REQUEST_ENABLE_BT_DISCOVERABLE = 3;
}
