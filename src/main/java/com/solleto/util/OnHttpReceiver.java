/*
 * Abstract callback that takes received data as a string and returns a boolean.
 */
package com.solleto.util;

public abstract class OnHttpReceiver {
	public abstract boolean onReceiver(String data);
}
