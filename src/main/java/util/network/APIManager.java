package util.network;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import me.data.Common;
import me.data.UserAccount;

import util.misc.AsyncTaskTransit;
import util.misc.JsonUtils;
import util.misc.utils;

/**
 * Sends API requests through one HttpManager. A path starting with "/" goes to the server named
 * by the system property jiji.server, and an empty auth_token= gets the main account's token.
 */
public class APIManager
{
	private static final AtomicInteger c_taskId = new AtomicInteger( 0 );
	private static final Map<Integer, Future<HttpResult>> c_running = new ConcurrentHashMap<Integer, Future<HttpResult>>();

	private HttpManager mHttp;

	public APIManager( HttpManager http )
	{
		mHttp = http;
	}

	public int InvokeGetApi( String api, HttpManagerListener listener, AsyncTaskTransit transit, int flag )
	{
		return Invoke( api, null, listener, transit );
	}

	/**
	 * The body is sent form-encoded, or as multipart when a value is a Bitmap (sent as a JPEG).
	 * Returns the task id for CancelSpecific.
	 */
	public int InvokePostApi( String api, Dictionary<String, Object> body, HttpManagerListener listener, AsyncTaskTransit transit, int flag )
	{
		return Invoke( api, body, listener, transit );
	}

	/**
	 * A cancelled request tells its listener nothing.
	 */
	public static void CancelSpecific( int taskId )
	{
		Future<HttpResult> f = c_running.remove( taskId );
		if ( f != null )
			f.cancel( true );
	}

	/**
	 * The server address: the setting jiji.server, else the host the app names.
	 */
	static String Server()
	{
		String server = System.getProperty( "jiji.server", HOST );
		return server.endsWith( "/" ) ? server.substring( 0, server.length() - 1 ) : server;
	}

	private static final String HOST = "http://jiji-server.example";

	/**
	 * Adds the main account's token to an absolute URL; the app's own host goes to the set server.
	 */
	public static String signatureWapUrl( String url )
	{
		if ( url.startsWith( HOST ) )
			url = Server() + url.substring( HOST.length() );
		if ( url.indexOf( "auth_token=" ) < 0 )
			url += ( url.indexOf( '?' ) < 0 ? "?" : "&" ) + "auth_token=";
		return FillToken( url );
	}

	private int Invoke( String api, final Dictionary<String, Object> body, final HttpManagerListener listener, final AsyncTaskTransit transit )
	{
		final int id = c_taskId.incrementAndGet();
		final Handler main = new Handler( Looper.getMainLooper() );
		final String url = FillToken( api );
		FutureTask<HttpResult> f = new FutureTask<HttpResult>( new Callable<HttpResult>()
		{
			@Override
			public HttpResult call()
			{
				final HttpResult result = Request( url, body );
				main.post( new Runnable()
				{
					@Override
					public void run()
					{
						if ( c_running.remove( id ) != null && listener != null )
							listener.httpFinished( mHttp, result, transit, result.mJson == null ? -1 : 1 );
					}
				} );
				return result;
			}
		} );
		c_running.put( id, f );
		mHttp.Execute( f );
		return id;
	}

	Future<HttpResult> Submit( String api, final Dictionary<String, Object> body )
	{
		final String url = FillToken( api );
		FutureTask<HttpResult> f = new FutureTask<HttpResult>( new Callable<HttpResult>()
		{
			@Override
			public HttpResult call()
			{
				return Request( url, body );
			}
		} );
		mHttp.Execute( f );
		return f;
	}

	private static String FillToken( String url )
	{
		UserAccount account = Common.GetSingletonsInstance().getAccount();
		String token = account == null ? null : account.getAuthToken();
		if ( token == null || token.length() == 0 )
			return url;
		return url.replaceAll( "([?&]auth_token=)(?=&|$)", "$1" + utils.URLEncode( token ) );
	}

	/**
	 * Runs one request on the calling thread. mJson stays null on any failure.
	 */
	static HttpResult Request( String api, Dictionary<String, Object> body )
	{
		HttpResult result = new HttpResult();
		HttpURLConnection conn = null;
		try
		{
			String url = api.startsWith( "/" ) ? Server() + api : api;
			conn = (HttpURLConnection) new URL( EscapeUrl( url ) ).openConnection();
			conn.setConnectTimeout( 15000 );
			conn.setReadTimeout( 30000 );
			if ( body != null )
			{
				byte[] data;
				if ( HasBitmap( body ) )
				{
					String boundary = "----jiji" + System.nanoTime();
					conn.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );
					data = Multipart( body, boundary );
				}
				else
				{
					conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
					data = FormEncode( body ).getBytes( "UTF-8" );
				}
				conn.setRequestMethod( "POST" );
				conn.setDoOutput( true );
				conn.setFixedLengthStreamingMode( data.length );
				OutputStream out = conn.getOutputStream();
				out.write( data );
				out.close();
			}
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if ( in != null )
			{
				result.mJson = JsonUtils.Parse( new String( utils.ReadAll( in ), "UTF-8" ) );
			}
		}
		catch ( Exception e )
		{
			result.mJson = null;
		}
		finally
		{
			if ( conn != null )
				conn.disconnect();
		}
		return result;
	}

	/**
	 * Paths carry free text unescaped (search words, titles): escape what a URL cannot hold.
	 */
	private static String EscapeUrl( String url ) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for ( int i = 0; i < url.length(); ++i )
		{
			char c = url.charAt( i );
			if ( c <= ' ' || c >= 0x7f || "\"<>\\^`{|}".indexOf( c ) >= 0 )
			{
				for ( byte b : String.valueOf( c ).getBytes( "UTF-8" ) )
					sb.append( String.format( "%%%02X", b & 0xff ) );
			}
			else
				sb.append( c );
		}
		return sb.toString();
	}

	private static boolean HasBitmap( Dictionary<String, Object> body )
	{
		for ( Enumeration<Object> e = body.elements(); e.hasMoreElements(); )
			if ( e.nextElement() instanceof Bitmap )
				return true;
		return false;
	}

	private static String FormEncode( Dictionary<String, Object> body )
	{
		StringBuilder sb = new StringBuilder();
		for ( Enumeration<String> e = body.keys(); e.hasMoreElements(); )
		{
			String key = e.nextElement();
			if ( sb.length() > 0 )
				sb.append( '&' );
			sb.append( utils.URLEncode( key ) ).append( '=' ).append( utils.URLEncode( String.valueOf( body.get( key ) ) ) );
		}
		return sb.toString();
	}

	private static byte[] Multipart( Dictionary<String, Object> body, String boundary ) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( Enumeration<String> e = body.keys(); e.hasMoreElements(); )
		{
			String key = e.nextElement();
			Object value = body.get( key );
			out.write( ( "--" + boundary + "\r\n" ).getBytes( "UTF-8" ) );
			if ( value instanceof Bitmap )
			{
				out.write( ( "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"\r\n"
						+ "Content-Type: image/jpeg\r\n\r\n" ).getBytes( "UTF-8" ) );
				( (Bitmap) value ).compress( Bitmap.CompressFormat.JPEG, 90, out );
			}
			else
			{
				out.write( ( "Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + value ).getBytes( "UTF-8" ) );
			}
			out.write( "\r\n".getBytes( "UTF-8" ) );
		}
		out.write( ( "--" + boundary + "--\r\n" ).getBytes( "UTF-8" ) );
		return out.toByteArray();
	}
}
