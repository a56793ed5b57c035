package com.solleto.transport;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.solleto.config.SystemConfig;
import com.solleto.util.ImportUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Receives shared books. While accepting, this device offers the Wi-Fi network "SOLLETO_<model>"
 * where the platform lets an app do so, and listens on PORT. A sender writes the zip's length,
 * then the zip ExportUtil made, which is imported with ImportUtil. The handler gets what 1 with
 * the state in arg1, then 3 (receiving), 5 (arg1 of arg2 bytes), 4 (all received), 6 (imported)
 * or 11 (the link was lost).
 */
public class ShareService {
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTED = 3;
	public static final int PORT = 8866;
	public static final String SSID_PREFIX = "SOLLETO_";

	private static ShareService instance;
	private Context context;
	private Handler handler;
	private int state = STATE_NONE;
	private ServerSocket server;
	private Socket socket;

	private ShareService(Context context) {
		this.context = context;
	}

	/**
	 * The handler given replaces the one before; the screen showing a transfer takes it over.
	 */
	public static synchronized ShareService getInstance(Context context, Handler handler) {
		if (instance == null)
			instance = new ShareService(context.getApplicationContext());
		synchronized (instance) {
			instance.handler = handler;
			instance.notifyAll();
		}
		return instance;
	}

	public synchronized int getState() {
		return state;
	}

	public synchronized void start() {
		if (server != null)
			return;
		try {
			server = new ServerSocket(PORT);
			hotspot(true);
			setState(STATE_LISTEN);
			new Thread() {
				public void run() {
					accept();
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
			stop();
		}
	}

	public synchronized void stop() {
		disconnect();
		if (server != null) {
			try {
				server.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			server = null;
			hotspot(false);
		}
		setState(STATE_NONE);
	}

	/**
	 * Back to waiting for the next sender, while accepting is on.
	 */
	public synchronized void listen() {
		if (server != null)
			setState(STATE_LISTEN);
	}

	public synchronized void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	private synchronized void setState(int state) {
		this.state = state;
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	private void accept() {
		ServerSocket server;
		while ((server = this.server) != null) {
			try {
				Socket socket = server.accept();
				synchronized (this) {
					this.socket = socket;
					setState(STATE_CONNECTED);
					// The shelf opens the screen that shows the transfer, which takes the handler
					// through getInstance; the transfer waits for it, ten seconds at most.
					wait(10000);
				}
				receive(socket);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void receive(Socket socket) {
		File zip = new File(SystemConfig.getTempDir(), "share.zip");
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int length = in.readInt();
			handler.obtainMessage(3).sendToTarget();
			FileOutputStream out = new FileOutputStream(zip);
			byte[] buffer = new byte[4096];
			int received = 0;
			while (received < length) {
				int size = in.read(buffer, 0, Math.min(buffer.length, length - received));
				if (size < 0)
					throw new java.io.EOFException();
				out.write(buffer, 0, size);
				received += size;
				handler.obtainMessage(5, received, length).sendToTarget();
			}
			out.close();
			handler.obtainMessage(4).sendToTarget();
			new ImportUtil(zip.getPath(), context).start();
			handler.obtainMessage(6).sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			handler.obtainMessage(11).sendToTarget();
		} finally {
			zip.delete();
			disconnect();
		}
	}

	/**
	 * The open network that senders find, on the platforms whose WifiManager has setWifiApEnabled.
	 */
	private void hotspot(boolean on) {
		try {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = SSID_PREFIX + Build.MODEL;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(wifi, config, on);
		} catch (Exception e) {
			// this platform lets no app open a network
		}
	}
}
