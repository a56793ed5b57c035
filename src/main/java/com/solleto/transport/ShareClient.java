package com.solleto.transport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends a shared book. A scan lists the devices accepting shares, the Wi-Fi networks named
 * ShareService.SSID_PREFIX + device name (what 0 with the name, then 1); connect joins the chosen
 * one, and once Wi-Fi reports it connected, opens the socket to its gateway (what 2 with arg1 3,
 * or 12 when that fails). writeInt sends the length, write the bytes; 11 follows the last byte.
 */
public class ShareClient {
	private static ShareClient instance;
	private WifiManager wifi;
	private Handler handler;
	private String joining;
	private Socket socket;
	private DataOutputStream out;
	private int total;
	private int sent;

	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
				for (ScanResult result : wifi.getScanResults()) {
					if (result.SSID != null && result.SSID.startsWith(ShareService.SSID_PREFIX))
						handler.obtainMessage(0, result.SSID.substring(ShareService.SSID_PREFIX.length())).sendToTarget();
				}
				handler.obtainMessage(1).sendToTarget();
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
				NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				if (joining != null && info != null && info.isConnected()) {
					joining = null;
					open(wifi.getDhcpInfo().gateway);
				}
			}
		}
	};

	private ShareClient(Context context) {
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	public static synchronized ShareClient getInstance(Context context, Handler handler) {
		if (instance == null)
			instance = new ShareClient(context.getApplicationContext());
		instance.handler = handler;
		return instance;
	}

	public void scan() {
		wifi.setWifiEnabled(true);
		wifi.startScan();
	}

	/**
	 * False at once when no such device was found or Wi-Fi refuses the network.
	 */
	public boolean connect(String deviceName) {
		String ssid = ShareService.SSID_PREFIX + deviceName;
		for (ScanResult result : wifi.getScanResults()) {
			if (ssid.equals(result.SSID)) {
				WifiConfiguration config = new WifiConfiguration();
				config.SSID = "\"" + ssid + "\"";
				config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				int id = wifi.addNetwork(config);
				joining = ssid;
				return id >= 0 && wifi.enableNetwork(id, true);
			}
		}
		return false;
	}

	private void open(final int gateway) {
		new Thread() {
			public void run() {
				String host = (gateway & 0xff) + "." + (gateway >> 8 & 0xff) + "." + (gateway >> 16 & 0xff) + "."
						+ (gateway >> 24 & 0xff);
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, ShareService.PORT), 10000);
					socket = s;
					out = new DataOutputStream(s.getOutputStream());
					handler.obtainMessage(2, ShareService.STATE_CONNECTED, -1).sendToTarget();
				} catch (IOException e) {
					e.printStackTrace();
					handler.obtainMessage(12).sendToTarget();
				}
			}
		}.start();
	}

	public void writeInt(int length) throws IOException {
		total = length;
		sent = 0;
		out.writeInt(length);
	}

	public void write(byte[] buffer, int length) throws IOException {
		out.write(buffer, 0, length);
		sent += length;
		if (sent >= total) {
			out.flush();
			handler.obtainMessage(11).sendToTarget();
		}
	}

	public void stop() {
		joining = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}
}
