package util.misc;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Image loading by URL and type. Type 0 is the URL itself; other types come in the widths of
 * GetWidthForImageType, and the smallest width that covers the view is loaded.
 */
public class DiscreteManagerUtils
{
	private static final DiscreteManager c_manager = new DiscreteManager();
	/**
	 * Requests waiting for their view's width, by handle.
	 */
	private static final Map<Integer, Object[]> c_waiting = new ConcurrentHashMap<Integer, Object[]>();

	/**
	 * Returns the bitmap at once when it is in memory (handleOut[0] = 0). Otherwise returns null
	 * and handleOut[0] names the download, whose end the listener hears of. A width of -1 for a
	 * typed image waits for WidthGenerated.
	 */
	public static Bitmap DownloadURL( String url, int width, int height, int type, DiscreteListener listener, Object param, int[] handleOut )
	{
		handleOut[0] = 0;
		if ( url == null || url.length() == 0 )
			return null;
		if ( type != 0 && width < 0 )
		{
			handleOut[0] = DiscreteManager.NewHandle();
			c_waiting.put( handleOut[0], new Object[] { url, type, listener, param } );
			return null;
		}
		String fine = type == 0 ? url : generateImageUrl( url, FitWidth( type, width ) );
		Bitmap bitmap = ImageDownloadManager.GetImageFromMemory( fine );
		if ( bitmap == null )
			handleOut[0] = c_manager.Download( fine, listener, param );
		return bitmap;
	}

	/**
	 * Gives a request that waited for its width that width. A handle already downloading stays.
	 */
	public static Bitmap WidthGenerated( int handle, int width, int height, int[] handleOut )
	{
		Object[] r = c_waiting.remove( handle );
		if ( r == null )
		{
			handleOut[0] = handle;
			return null;
		}
		return DownloadURL( (String) r[0], Math.max( width, 0 ), height, (Integer) r[1], (DiscreteListener) r[2], r[3], handleOut );
	}

	/**
	 * 0 does nothing.
	 */
	public static void Cancel( int handle )
	{
		c_waiting.remove( handle );
		c_manager.Cancel( handle );
	}

	/**
	 * The URL of the image at the given width.
	 */
	public static String generateImageUrl( String url, int width )
	{
		if ( url == null )
			return null;
		return url + ( url.indexOf( '?' ) < 0 ? "?" : "&" ) + "width=" + width;
	}

	/**
	 * The widths, ascending, an image of the type exists in. Type 0 has only its original.
	 */
	public static int[] GetWidthForImageType( int type )
	{
		return type == 0 ? new int[0] : new int[] { 200, 640, 1280 };
	}

	/**
	 * A copy of the image of the type at width or wider, from memory or the file cache, or null.
	 */
	public static Bitmap GetAnyMatchedImageFormCache( String url, int width, int type )
	{
		if ( url == null )
			return null;
		for ( int w : GetWidthForImageType( type ) )
		{
			if ( w < width )
				continue;
			String fine = generateImageUrl( url, w );
			Bitmap bitmap = ImageDownloadManager.GetImageFromMemory( fine );
			if ( bitmap == null )
				bitmap = DiscreteManager.DecodeCached( fine );
			if ( bitmap != null )
				return bitmap;
		}
		return null;
	}

	/**
	 * A thumbnail of at most 100 pixels a side.
	 */
	public static SoftReference<Bitmap> compressImage( Bitmap bitmap )
	{
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		float scale = 100f / Math.max( w, h );
		if ( scale < 1 )
			bitmap = Bitmap.createScaledBitmap( bitmap, Math.max( 1, (int) ( w * scale ) ), Math.max( 1, (int) ( h * scale ) ), true );
		return new SoftReference<Bitmap>( bitmap );
	}

	private static int FitWidth( int type, int width )
	{
		int[] widths = GetWidthForImageType( type );
		for ( int w : widths )
		{
			if ( w >= width )
				return w;
		}
		return widths[widths.length - 1];
	}
}
