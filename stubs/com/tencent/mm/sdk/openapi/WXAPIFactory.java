// Stand-in for the WeChat SDK (the WeChat app): WeChat counts as installed, at a level that can
// share to moments, and accepts every request; the last one sent is kept in mLastReq.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory
{
	/** The support level reported: above 0x21020001, the first that shares to moments. */
	private static final int SUPPORT_API = 0x21050001;

	/** The last request WeChat accepted, or null. */
	public static SendMessageToWX.Req mLastReq;

	/**
	 * appId and checkSignature are ignored here, unlike in the SDK.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
	{
		return new IWXAPI()
		{
			@Override
			public boolean registerApp(String id)
			{
				return true;
			}

			@Override
			public int getWXAppSupportAPI()
			{
				return SUPPORT_API;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req)
			{
				mLastReq = req;
				return true;
			}

			@Override
			public boolean isWXAppInstalled()
			{
				return true;
			}
		};
	}
}
