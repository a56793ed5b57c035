package com.tencent.mm.sdk.openapi;

import android.content.Context;

/**
 * Stand-in for the WeChat SDK's factory. Its API acts as an installed WeChat that supports the
 * API (a run may clear installed to play a device without WeChat), and keeps the app id
 * registered and the last request and response where a run can read them.
 */
public class WXAPIFactory {
	public static boolean installed = true;
	public static String registeredAppId;
	public static SendMessageToWX.Req lastReq;
	public static GetMessageFromWX.Resp lastResp;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String appId) {
				registeredAppId = appId;
				return true;
			}

			public boolean isWXAppInstalled() {
				return installed;
			}

			public boolean isWXAppSupportAPI() {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}

			public boolean sendResp(GetMessageFromWX.Resp resp) {
				lastResp = resp;
				return true;
			}
		};
	}
}
