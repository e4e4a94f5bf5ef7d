package util.misc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import me.app.MyApplication;

import util.fs.ImageFileUtil;

/**
 * Image download queue: a few downloads at once, each read from the file cache when there and
 * otherwise fetched and stored there, then decoded and kept in memory.
 */
public class DiscreteManager
{
	private static final AtomicInteger c_handle = new AtomicInteger( 0 );

	private ExecutorService mExecutor = Executors.newFixedThreadPool( 3, new ThreadFactory()
	{
		@Override
		public Thread newThread( Runnable r )
		{
			Thread t = new Thread( r, "image" );
			t.setDaemon( true );
			return t;
		}
	} );
	private Map<Integer, DiscreteListener> mRunning = new ConcurrentHashMap<Integer, DiscreteListener>();

	static int NewHandle()
	{
		return c_handle.incrementAndGet();
	}

	/**
	 * Starts loading url and returns its handle; the listener hears of it on the main thread.
	 */
	int Download( final String url, final DiscreteListener listener, final Object param )
	{
		final int handle = NewHandle();
		final Handler main = new Handler( Looper.getMainLooper() );
		mRunning.put( handle, listener );
		mExecutor.execute( new Runnable()
		{
			@Override
			public void run()
			{
				if ( !mRunning.containsKey( handle ) )
					return;
				final Bitmap bitmap = Load( url, handle, param, main );
				if ( bitmap != null )
					ImageDownloadManager.CacheImageInMemory( url, bitmap );
				main.post( new Runnable()
				{
					@Override
					public void run()
					{
						DiscreteListener l = mRunning.remove( handle );
						if ( l != null )
							l.DiscreteFinished( DiscreteManager.this, bitmap, handle, param, bitmap != null ? 1 : -1 );
					}
				} );
			}
		} );
		return handle;
	}

	/**
	 * The listener of a cancelled download is not told.
	 */
	void Cancel( int handle )
	{
		mRunning.remove( handle );
	}

	/**
	 * Decodes the cached file of url, or null if there is none. A file that does not decode is
	 * deleted.
	 */
	static Bitmap DecodeCached( String url )
	{
		ImageFileUtil files = MyApplication.mFileManager.GetImageFileUtil();
		String key = ImageDownloadManager.GetKeyForURL( url );
		byte[] data = files.Read( key );
		if ( data == null )
			return null;
		Bitmap bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
		if ( bitmap == null )
			files.DeleteFile( key );
		return bitmap;
	}

	private Bitmap Load( String url, final int handle, final Object param, Handler main )
	{
		Bitmap bitmap = DecodeCached( url );
		if ( bitmap != null )
			return bitmap;
		HttpURLConnection conn = null;
		try
		{
			conn = (HttpURLConnection) new URL( url ).openConnection();
			conn.setConnectTimeout( 15000 );
			conn.setReadTimeout( 30000 );
			if ( conn.getResponseCode() != HttpURLConnection.HTTP_OK )
				return null;
			final int total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ( ( n = in.read( buffer ) ) > 0 && mRunning.containsKey( handle ) )
			{
				out.write( buffer, 0, n );
				final int pos = out.size();
				main.post( new Runnable()
				{
					@Override
					public void run()
					{
						DiscreteListener l = mRunning.get( handle );
						if ( l != null )
							l.queue_download_progress( DiscreteManager.this, handle, param, pos, total );
					}
				} );
			}
			in.close();
			byte[] data = out.toByteArray();
			bitmap = BitmapFactory.decodeByteArray( data, 0, data.length );
			if ( bitmap != null )
				MyApplication.mFileManager.GetImageFileUtil().WriteToFile( ImageDownloadManager.GetKeyForURL( url ), data );
			return bitmap;
		}
		catch ( Exception e )
		{
			return null;
		}
		finally
		{
			if ( conn != null )
				conn.disconnect();
		}
	}
}
