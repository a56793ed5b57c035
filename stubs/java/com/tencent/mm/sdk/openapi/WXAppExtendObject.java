package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's app data object.
 */
public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
	public String extInfo;
	public byte[] fileData;
}
