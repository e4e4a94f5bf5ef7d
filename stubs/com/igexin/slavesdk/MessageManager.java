// Stand-in for the Getui push SDK: no push service is started.
package com.igexin.slavesdk;

import android.content.Context;

public class MessageManager
{
	private static final MessageManager sInstance = new MessageManager();

	public static MessageManager getInstance()
	{
		return sInstance;
	}

	public void initialize(Context context)
	{
	}
}
