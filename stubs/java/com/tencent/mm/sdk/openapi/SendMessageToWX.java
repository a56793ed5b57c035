package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's request that sends a message to a chat.
 */
public class SendMessageToWX {

	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
