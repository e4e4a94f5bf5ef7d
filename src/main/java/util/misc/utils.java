package util.misc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.data.Common;

/**
 * Small text helpers.
 */
public class utils
{
	/**
	 * The time in seconds, relative to the server time, as Common.TimeToStringForNow gives it.
	 */
	public static String calcTime( long createdAt )
	{
		return Common.TimeToStringForNow( createdAt );
	}

	/**
	 * UTF-8 form encoding; null gives "".
	 */
	public static String URLEncode( String s )
	{
		if ( s == null )
			return "";
		try
		{
			return URLEncoder.encode( s, "UTF-8" );
		}
		catch ( UnsupportedEncodingException e )
		{
			return s;
		}
	}
}
