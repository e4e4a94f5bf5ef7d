// Stand-in for the WeChat SDK (the WeChat app): plain text content.
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject
{
	public String text;
}
