/*
 * Reads connectivity from the system ConnectivityManager.
 */
package util.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class WebUtils
{
	/**
	 * True when the active network is connected.
	 */
	@SuppressWarnings( "deprecation" )
	public static boolean isAvailable( Context context )
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		// No connectivity service and no active network both count as unavailable, with nothing
		// thrown.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
