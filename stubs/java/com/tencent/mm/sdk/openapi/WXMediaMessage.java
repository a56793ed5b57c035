package com.tencent.mm.sdk.openapi;

/**
 * Stand-in for the WeChat SDK's message.
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public interface IMediaObject {
	}
}
