package util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.data.Common;

/**
 * Small text and stream helpers.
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

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] ReadAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ( ( n = in.read( buffer ) ) > 0 )
			out.write( buffer, 0, n );
		in.close();
		return out.toByteArray();
	}
}
