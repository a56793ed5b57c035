package com.tencent.mm.sdk.openapi;

import android.os.Bundle;

/**
 * Stand-in for the WeChat SDK's exchange in which WeChat asks the app for a message. The request
 * travels in the extras of the Intent that starts the app's screen.
 */
public class GetMessageFromWX {

	public static class Req {
		public String transaction;

		public Req() {
		}

		public Req(Bundle bundle) {
			transaction = bundle.getString("transaction");
		}

		public void toBundle(Bundle bundle) {
			bundle.putString("transaction", transaction);
		}
	}

	public static class Resp {
		public String transaction;
		public WXMediaMessage message;
	}
}
