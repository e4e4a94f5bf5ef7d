/*
 * Creates a new, separate Apache HttpClient on every call; nothing is pooled or reused between
 * callers.
 */
package util.network;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Apache HTTP clients for direct downloads.
 */
public class ConnectionAdapter
{
	/**
	 * A new client. DefaultHttpClient, since HttpClients.createDefault needs ssl classes that
	 * Android's own org.apache.http copies hide.
	 */
	@SuppressWarnings( "deprecation" )
	public static HttpClient getHttpClient()
	{
		return new DefaultHttpClient();
	}
}
