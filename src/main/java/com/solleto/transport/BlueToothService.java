package com.solleto.transport;

/**
 * Receiving shares over Bluetooth, which no screen turns on: shares travel over Wi-Fi.
 */
public class BlueToothService {

	public void stop() {
	}
}
