package util.fs;

import android.content.Context;

import java.io.File;

/**
 * Keyed text files in the app's files directory, and the image cache under its "images" folder.
 */
public class FileManager
{
	private File mDir;
	private ImageFileUtil mImages;

	public FileManager( Context context )
	{
		mDir = context.getFilesDir();
		mImages = new ImageFileUtil( new File( mDir, "images" ) );
	}

	/**
	 * The file's text, or null if there is none.
	 */
	public String ReadStringFormFile( String key )
	{
		byte[] data = ImageFileUtil.Read( new File( mDir, key ) );
		if ( data == null )
			return null;
		try
		{
			return new String( data, "UTF-8" );
		}
		catch ( Exception e )
		{
			return null;
		}
	}

	public void WriteStringToFile( String key, String s )
	{
		try
		{
			ImageFileUtil.Write( new File( mDir, key ), s.getBytes( "UTF-8" ) );
		}
		catch ( Exception e )
		{
		}
	}

	public void deleteDataToFile( String key )
	{
		new File( mDir, key ).delete();
	}

	public ImageFileUtil GetImageFileUtil()
	{
		return mImages;
	}
}
