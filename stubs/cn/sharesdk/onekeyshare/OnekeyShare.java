// Stand-in for ShareSDK's OnekeyShare (sharing service): show completes the share as the user
// would, without network, and calls the callback's onComplete on the main thread.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare
{
	/** The SDK's action code for a share. */
	private static final int ACTION_SHARE = 9;

	private PlatformActionListener mCallback;

	/**
	 * This setter and the other empty ones here drop their values, which OnekeyShare keeps for the
	 * share it builds.
	 */
	public void setNotification(int icon, String title)
	{
	}

	public void setTitle(String title)
	{
	}

	public void setTitleUrl(String titleUrl)
	{
	}

	public void setText(String text)
	{
	}

	public void setImageUrl(String imageUrl)
	{
	}

	public void setComment(String comment)
	{
	}

	public void setSilent(boolean silent)
	{
	}

	public void setPlatform(String platform)
	{
	}

	public void setDialogMode()
	{
	}

	public void setCallback(PlatformActionListener callback)
	{
		mCallback = callback;
	}

	public void show(Context context)
	{
		final PlatformActionListener callback = mCallback;
		final Platform platform = new Platform();
		if (callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onComplete(platform, ACTION_SHARE, new HashMap<String, Object>());
			}
		});
	}
}
