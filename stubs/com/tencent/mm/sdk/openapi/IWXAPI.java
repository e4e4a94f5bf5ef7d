// Stand-in for the WeChat SDK (the WeChat app): the handle the app sends its requests through.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI
{
	boolean registerApp(String appId);

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);

	boolean isWXAppInstalled();
}
