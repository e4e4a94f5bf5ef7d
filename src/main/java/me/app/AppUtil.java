/*
 * Tells whether the app's own process is in the foreground. It scans the processes the
 * ActivityManager reports and checks the importance of the one whose name equals the package name.
 */
package me.app;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Application-wide helpers.
 */
public class AppUtil
{
	/**
	 * True while this app's process is the foreground one, i.e. one of its activities is shown.
	 */
	public static boolean isRunInForground()
	{
		Context context = MyApplication.getInstance();
		ActivityManager am = (ActivityManager) context.getSystemService( Context.ACTIVITY_SERVICE );
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if ( processes != null )
		{
			for ( ActivityManager.RunningAppProcessInfo info : processes )
			{
				if ( info.processName.equals( context.getPackageName() ) )
				{
					return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		// Also reached when the process list is null or holds no process of this package.
		return false;
	}
}
