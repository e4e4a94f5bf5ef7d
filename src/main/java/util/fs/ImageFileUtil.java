package util.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.misc.utils;

/**
 * Image files of the cache, one per key, in one folder.
 */
public class ImageFileUtil
{
	private File mDir;

	ImageFileUtil( File dir )
	{
		mDir = dir;
	}

	public boolean Exists( String key )
	{
		return new File( mDir, key ).isFile();
	}

	public InputStream ReadAsInputStream( String key ) throws IOException
	{
		return new FileInputStream( new File( mDir, key ) );
	}

	/**
	 * The file's bytes, or null if there is none.
	 */
	public byte[] Read( String key )
	{
		return Read( new File( mDir, key ) );
	}

	public void WriteToFile( String key, byte[] data )
	{
		Write( new File( mDir, key ), data );
	}

	public void DeleteFile( String key )
	{
		new File( mDir, key ).delete();
	}

	static byte[] Read( File f )
	{
		if ( !f.isFile() )
			return null;
		try
		{
			return utils.ReadAll( new FileInputStream( f ) );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	/**
	 * Writes a temporary file first and renames it, so a reader never sees half a file.
	 */
	static void Write( File f, byte[] data )
	{
		try
		{
			f.getParentFile().mkdirs();
			File tmp = new File( f.getPath() + "." + Thread.currentThread().getId() + ".tmp" );
			FileOutputStream out = new FileOutputStream( tmp );
			out.write( data );
			out.close();
			tmp.renameTo( f );
		}
		catch ( IOException e )
		{
		}
	}
}
