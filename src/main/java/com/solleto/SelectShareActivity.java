/*
 * Shows the chosen book's share options and lists nearby receivers found by a WiFi scan, then
 * hands a picked receiver to ShareActivity. onCreate loads the book by the "bookid" extra, builds
 * the option list and the device list, registers the ShareClient receiver for scan results and
 * starts a scan. The ShareClient reports back through the handler: message 0 adds one found
 * device, and message 1 ends the scan. The devices adapter and mDevices are filled and cleared
 * together, so a list position indexes both. The option list also offers WeChat sharing of the
 * book and APK sharing through a chooser.
 */
package com.solleto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.solleto.operaction.BookOperation;
import com.solleto.pojo.Book;
import com.solleto.resource.book.BaseBook;
import com.solleto.transport.ShareClient;
import com.solleto.util.FileUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 1.根据用户所选择的书，向用户展示可以分享的类型
 * 2.扫描周围的WiFi用户进行选择
 * 3.等待用户点击用户，进行连接
 * 4.选择APK分享，弹出分享方式选择界面
 */
public class SelectShareActivity extends Activity {
	/**
	 * Stored as "device_type" in each device map and passed on to ShareActivity; the handler only
	 * ever stores DEVICE_TYPE_WIFI.
	 */
	public static final int DEVICE_TYPE_WIFI = 0;
	public static final int DEVICE_TYPE_BT = 1;

	private IWXAPI api;

	private TextView mBookName;
	private ArrayAdapter<String> devices;
	private ProgressBar mScanProgress;
	private TextView mScanStatus;
	/**
	 * Set by scan() and cleared by message 1 or a device click; while it is true, further scan()
	 * calls do nothing.
	 */
	private boolean isScanning;
	private ShareClient mClient;
	private int bookid;
	private Book book;
	/**
	 * Kept parallel to the devices adapter: entry i holds the name and type of the row shown at
	 * position i.
	 */
	private List<Map<String, Object>> mDevices;

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message 0 carries a device name in obj, and message 1 signals the end of a scan.
			switch (msg.what) {
			case 0:
				if (msg.obj.toString() != null) {
					// Adds to the adapter and to mDevices in the same step, so the row index and
					// the map index stay equal.
					devices.add(msg.obj.toString());
					Map<String, Object> device = new HashMap<String, Object>();
					device.put("device_name", msg.obj.toString());
					device.put("device_type", DEVICE_TYPE_WIFI);
					mDevices.add(device);
				}
				break;
			case 1:
				isScanning = false;
				mScanProgress.setVisibility(View.GONE);
				mScanStatus.setVisibility(View.GONE);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0 when the extra is missing, and the lookup below then decides whether the
		// screen stays open.
		bookid = this.getIntent().getIntExtra("bookid", 0);
		BookOperation bookOperation = new BookOperation(this);
		book = bookOperation.queryById(bookid);
		// Returns before the layout and the ShareClient are set up, so onDestroy() runs while
		// mClient is still null and skips unregistering.
		if (book == null) {
			this.finish();
			return;
		}
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_layout);
		mBookName = (TextView) findViewById(R.id.book_name);
		mBookName.setText("分享" + book.getName());
		mScanProgress = (ProgressBar) findViewById(R.id.scanprogress);
		mScanStatus = (TextView) findViewById(R.id.scanstatus);
		// 设置分享类型操作列表内容
		ListView lv = (ListView) this.findViewById(R.id.sharelist);
		// The order of these items fixes the positions 0, 1 and 2 that the option listener
		// switches on.
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		Map<String, String> item = new HashMap<String, String>();
		item.put("title", "微信分享");
		item.put("text", "分享给微信好友");
		data.add(item);

		item = new HashMap<String, String>();
		item.put("title", "APK分享");
		item.put("text", "分享飞库给好友安装");
		data.add(item);

		item = new HashMap<String, String>();
		item.put("title", "扫描用户");
		item.put("text", "扫描周围开启了接受分享的用户");
		data.add(item);

		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.share_item, new String[] { "title", "text" },
				new int[] { R.id.title, R.id.hint });
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(listener);

		devices = new ArrayAdapter<String>(this, R.layout.device_name);
		mDevices = new ArrayList<Map<String, Object>>();
		ListView lvDevice = (ListView) this.findViewById(R.id.list);
		lvDevice.setAdapter(devices);
		lvDevice.setOnItemClickListener(mDeviceListListener);

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		// mReceiver is registered here and unregistered in onDestroy(); each registration needs
		// exactly one unregister.
		mClient = ShareClient.getInstance(this, handler);
		IntentFilter filter = new IntentFilter();
		// Only scan-result broadcasts reach the client's receiver from this screen.
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		this.registerReceiver(mClient.mReceiver, filter);

		scan();
	}

	private void scan() {
		if (!isScanning) {
			// Both lists are cleared together, so stale rows from an earlier scan cannot shift the
			// indices.
			devices.clear();
			mDevices.clear();
			isScanning = true;
			mScanProgress.setVisibility(View.VISIBLE);
			mScanStatus.setVisibility(View.VISIBLE);
			mScanStatus.setText("开始扫描用户");
			mClient.scan();
		}
	}

	// 处理分享类型操作列表响应
	private OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent it = null;
			switch (position) {
			case 0:
				if (api.isWXAppInstalled() && api.isWXAppSupportAPI()) {
					// 分享微信
					if (book != null) {
						WXAppExtendObject appdata = new WXAppExtendObject();
						appdata.extInfo = "this is ext info";
						String pageurl = BaseBook.getPageUrl(book.getUrl());
						appdata.fileData = pageurl.getBytes();

						// 初始化一个WXMediaMessage对象
						WXMediaMessage msg = new WXMediaMessage();
						msg.mediaObject = appdata;
						msg.title = "分享给你一本书";
						// The summary is measured after CRLFs are removed; a 30-character summary
						// keeps its first 25 characters, so the description is the name, a CRLF
						// and 25 characters.
						if (book.getSum().replace("\r\n", "").length() > 25) {
							msg.description = book.getName()
									+ "\r\n"
									+ book.getSum().replace("\r\n", "")
											.substring(0, 25);
						} else {
							msg.description = book.getName() + "\r\n"
									+ book.getSum().replace("\r\n", "");
						}
						// 读取封面，压缩成小图发送
						msg.thumbData = FileUtil.getThumbData(
								SelectShareActivity.this, book.getImage());

						// 构造一个Req
						SendMessageToWX.Req req = new SendMessageToWX.Req();
						// A null type gives just the current millisecond count as the transaction
						// id.
						req.transaction = buildTransaction(null);
						req.message = msg;
						// Scene 0 is passed to the WeChat request as the target of the share.
						req.scene = 0;

						// 调用api接口发送数据到微信
						api.sendReq(req);
					}
				} else {
					// 如果没有安装微信或版本太低，提示下载微信
					new AlertDialog.Builder(SelectShareActivity.this)
							.setTitle("下载微信")
							.setMessage("您尚未安装微信或者微信版本太低，现在去下载？")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Uri uri = Uri
													.parse("http://weixin.qq.com");
											Intent it = new Intent(
													Intent.ACTION_VIEW, uri);
											startActivity(it);
										}
									}).setNegativeButton(android.R.string.no,
									null).show();
				}
				break;
			case 1:
				try {
					// Records an analytics event before building the share intent.
					MobclickAgent.onEvent(SelectShareActivity.this, "share",
							"apk");
					String sourceDir = getPackageManager()
							.getApplicationInfo(getPackageName(), 0).sourceDir;
					it = new Intent(android.content.Intent.ACTION_SEND);
					Uri uri = Uri.parse("file://" + sourceDir);
					it.putExtra(Intent.EXTRA_STREAM, uri);
					it.setType("application/vnd.android.package-archive");
					startActivity(Intent.createChooser(it, "选择分享方式"));
				} catch (PackageManager.NameNotFoundException e) {
					// A missing package only prints the trace, and no chooser opens.
					e.printStackTrace();
				}
				break;
			case 2:
				scan();
				break;
			}

		}
	};

	private String buildTransaction(final String type) {
		// A type of "img" gives "img" followed by the millisecond count, with no separator.
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private OnItemClickListener mDeviceListListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Guards against a click on a row with no matching entry in mDevices.
			if (position < mDevices.size()) {
				// Picking a device ends the scanning state and hides the scan indicators before
				// leaving.
				isScanning = false;
				mScanProgress.setVisibility(View.GONE);
				mScanStatus.setVisibility(View.GONE);
				String info = mDevices.get(position).get("device_name").toString();
				// The type is stored as an Integer in the map and is read back through its string
				// form.
				int type = Integer.valueOf(mDevices.get(position).get("device_type")
						.toString());
				Intent intent = new Intent(SelectShareActivity.this,
						ShareActivity.class);
				intent.putExtra("device_name", info);
				intent.putExtra("device_type", type);
				intent.putExtra("bookid", bookid);
				startActivity(intent);
			}
		}
	};

	public void onResume() {
		super.onResume();
		// Rebinds the shared client to this handler after ShareActivity has used it with its own
		// handler.
		mClient = ShareClient.getInstance(this, handler);
		// On first start, onCreate's scan already set isScanning, so this call does nothing until
		// message 1 or a device click clears it.
		scan();
	}

	public void finish() {
		super.finish();
		if (mClient != null) {
			// Only stops the client; the receiver registered in onCreate is released in onDestroy.
			mClient.stop();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Released here, so that a screen destroyed without finish() does not keep it.
		if (mClient != null) {
			unregisterReceiver(mClient.mReceiver);
		}
	}
}
