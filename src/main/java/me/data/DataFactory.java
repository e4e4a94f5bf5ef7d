/*
 * Builds Data subclasses by reflection, with the transit parked in a static slot while the
 * constructor runs, and records each result in mLive. Forget prunes objects whose transit is null
 * before every add and every broadcast. Broadcasts therefore reach only objects that have not been
 * recycled.
 */
package me.data;

import java.util.Vector;

/**
 * Builds data objects and keeps the live ones, so a message can be broadcast to every object of
 * a class. An object released to zero is recycled, which clears its transit, and is then
 * forgotten.
 */
public class DataFactory
{
	/**
	 * Grows with each CreateData call; only Forget removes entries.
	 */
	Vector<Data>	mLive	= new Vector<Data>();

	/**
	 * Builds cls with transit in the construct slot (Data copies it, so the caller may reuse it). A
	 * class with an (int) constructor gets transit.m_iArg0, 0 without a transit. A null class gives
	 * null.
	 */
	public Data CreateData( Class<? extends Data> cls, DataTransit transit )
	{
		if ( cls == null )
			return null;

		Data data;
		// The finally block clears this slot even when construction throws, so a later
		// construction never sees a stale transit.
		Data.SetDataConstructTransit( transit );
		try
		{
			try
			{
				data = cls.getConstructor( int.class ).newInstance( transit == null ? 0 : transit.m_iArg0 );
			}
			catch ( NoSuchMethodException e )
			{
				data = cls.getConstructor().newInstance();
			}
		}
		catch ( Exception e )
		{
			// Reflection failures, such as no usable constructor or a throwing constructor,
			// surface as an unchecked exception.
			throw new RuntimeException( e );
		}
		finally
		{
			Data.SetDataConstructTransit( null );
		}

		Forget();
		mLive.addElement( data );
		return data;
	}

	/**
	 * Calls messageHandler( msg, arg1, arg2, params ) on every live instance of cls. sender is not
	 * passed on.
	 */
	public void BoardCastMessage( Class<? extends Data> cls, Object sender, String msg, int arg1, int arg2, Object params )
	{
		Forget();
		// A snapshot, so handlers may create data while the loop runs.
		Vector<Data> temp = new Vector<Data>( mLive );
		for ( Data data : temp )
		{
			if ( cls.isInstance( data ) && data.mTransit != null )
			{
				data.messageHandler( msg, arg1, arg2, params );
			}
		}
	}

	private void Forget()
	{
		// Walks from the end, so removing an element does not shift the elements still to be
		// checked.
		for ( int i = mLive.size() - 1; i >= 0; i-- )
		{
			if ( mLive.elementAt( i ).mTransit == null )
			{
				mLive.removeElementAt( i );
			}
		}
	}
}
