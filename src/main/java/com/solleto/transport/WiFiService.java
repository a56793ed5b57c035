/*
 * Passes start and stop straight to the shared ShareService singleton.
 */
package com.solleto.transport;

import android.content.Context;
import android.os.Handler;

/**
 * Receiving shares over Wi-Fi, which ShareService does.
 */
public class WiFiService {
	private ShareService service;

	public WiFiService(Context context, Handler handler) {
		// Replaces the handler that ShareService sends its messages to with this one.
		service = ShareService.getInstance(context, handler);
	}

	public void start() {
		service.start();
	}

	public void stop() {
		service.stop();
	}
}
