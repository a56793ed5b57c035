/*
 * onLoad fetches nothing, and release clears neither content nor load state.
 */
package com.solleto.read;

public class LocalChapter extends Chapter {

	@Override
	public void onLoad() {
	}

	@Override
	public void release() {
	}

}
