package util.misc;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.security.MessageDigest;

import me.app.MyApplication;

/**
 * The image caches: bitmaps in memory by URL, and files through the FileManager by key.
 */
public class ImageDownloadManager
{
	private static final LruCache<String, Bitmap> c_memory = new LruCache<String, Bitmap>( 8 * 1024 * 1024 )
	{
		@Override
		protected int sizeOf( String key, Bitmap value )
		{
			return value.getByteCount();
		}
	};

	/**
	 * The file key of a URL: the hex MD5 of its text.
	 */
	public static String GetKeyForURL( String url )
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			for ( byte b : MessageDigest.getInstance( "MD5" ).digest( url.getBytes( "UTF-8" ) ) )
				sb.append( String.format( "%02x", b & 0xff ) );
			return sb.toString();
		}
		catch ( Exception e )
		{
			return String.valueOf( url.hashCode() );
		}
	}

	public static boolean IsFileExist( String key )
	{
		return MyApplication.mFileManager.GetImageFileUtil().Exists( key );
	}

	public static void CacheImageInMemory( String url, Bitmap bitmap )
	{
		if ( url != null && bitmap != null )
			c_memory.put( url, bitmap );
	}

	/**
	 * The bitmap kept in memory for url, or null.
	 */
	static Bitmap GetImageFromMemory( String url )
	{
		Bitmap b = url == null ? null : c_memory.get( url );
		return b == null || b.isRecycled() ? null : b;
	}
}
