/*
 * Shows the receiving side of a WiFi share, using its own WiFiService that it starts in onCreate
 * and stops in onDestroy. The service posts status messages to this screen's handler, which
 * updates the label and progress bar. After a successful receive the handler returns RESULT_OK and
 * closes. After a dropped connection it restarts the service and waits again.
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

import com.solleto.transport.WiFiService;
import com.solleto.util.TispToastFactory;
import com.umeng.analytics.MobclickAgent;

/**
 * WiFi分享目标设备端
 *
 *
 */
public class AcceptShareByWiFiActivity extends Activity {

	private WiFiService mService;
	private TextView message;
	private ProgressBar progress;
	private Button btnShare;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("接收WiFi分享");

		setContentView(R.layout.share);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 獲取對話框當前的參數值

		// Width is 90% of the screen width; for example, 720 px gives 648.
		p.width = (int) (dm.widthPixels * 0.9);
		
		// Cancel is the default result, so leaving by back or by a network error returns
		// RESULT_CANCELED; only case 6 replaces it.
		setResult(Activity.RESULT_CANCELED);
		message = (TextView) findViewById(R.id.message);
		progress = (ProgressBar) findViewById(R.id.progress);
		btnShare = (Button) findViewById(R.id.btnshare);
		btnShare.setVisibility(View.GONE);
		progress.setVisibility(View.GONE);

		mService = new WiFiService(this, handler);
		mService.start();
		message.setText("等待连接...");
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes: 2 is a state change with the state in arg1 (3 is shown as connected), 3
			// starts receiving, 4 ends the transfer, 5 is progress, 6 is success, 10 is a network
			// error and 11 is a lost connection.
			switch (msg.what) {
			case 2:
				switch (msg.arg1) {
				case 3:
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
				// The service is stopped once the data is in, so onDestroy may call stop() a
				// second time.
				mService.stop();
				message.setText("开始解析数据...");
				break;
			case 5:
				// Percent done, arg1 received over arg2 total, e.g. 30 of 120 gives 25; arg2 must
				// not be 0. Counted in long, so a large book does not overflow.
				progress.setProgress((int) ((msg.arg1 * 100L) / msg.arg2));
				break;
			case 6:
				// Set before finish, which hands the result to the caller.
				setResult(Activity.RESULT_OK);
				finish();

				MobclickAgent.onEvent(AcceptShareByWiFiActivity.this, "share",
						"wifi");
				break;
			case 10:
				TispToastFactory.getToast(AcceptShareByWiFiActivity.this,"网络异常，请检查网络设置").show();
				finish();
				break;
			case 11:
				// The screen stays open: the service is started again and progress is hidden until
				// a new sender connects.
				mService.start();
				message.setText("连接中断，等待连接...");
				progress.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This stops the service even when no transfer finished, so no listener outlives the
		// screen.
		if (mService != null) {
			mService.stop();
		}
	}
}
