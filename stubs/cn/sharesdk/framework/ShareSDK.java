// Stand-in for ShareSDK (sharing service): nothing to release, as no network is used.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK
{
	public static void stopSDK(Context context)
	{
	}
}
