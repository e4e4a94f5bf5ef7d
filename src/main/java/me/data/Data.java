/*
 * Base class for data objects, built on a reference-counted item. It keeps a list of DataListener
 * callbacks, a separate list of operation listeners, and a DataTransit taken from a static
 * construction transit. Each constructor copies from c_transit, so a caller passes construction
 * arguments by setting SetDataConstructTransit before creating a subclass. InvokeCallback notifies
 * the listeners while a flag is set, which makes RemoveListener only mark entries during
 * callbacks. The marked entries are purged once the loop ends.
 */
package me.data;

import android.util.Log;

import java.util.Vector;

import util.misc.ReferenceCountItem;

public class Data extends ReferenceCountItem
{
	/**
	 * This flag is true only inside InvokeCallback's loop, so that removals happen after the
	 * iteration rather than during it.
	 */
	boolean	m_bIsCallingBack	= false;
	int		m_nListener			= 0;

	/**
	 * type of error
	 */
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_UNKNOW = -100;



	public static final int ERROR_SUCCESSFULL = 1;
	public static final int ERROR_CANCEL = 2;
	public static final int ERROR_BLACK = 99;
	public static final int ERROR_ANOTHER_LOGIN = 100;
	public static final int ERROR_COMMODITY_DELETED = 98;
	public static final int ERROR_NEED_REFRESH_OAUTH_TOKEN = 100115;
	public static final int ERROR_OAUTH_TOKEN_BROKEN = 1004;
	/**
	 * 用户未开启定位权限
	 */
	public static final int ERROR_LOCATION_DISABLE = 900004;
	/**
	 * 定位失败
	 */
	public static final int ERROR_LOCATION_UPDATE_ERROR_SYSTEM = 900005;
	
	/**
	 * 验证码为空
	 */
	public static final int ERROR_VALIDATE_CODE_EMPTY = 900002;
	
	/**
	 * 验证码不正确
	 */
	public static final int ERROR_VALIDATE_CODE_WRONG = 900003;

	/**
	 * type of status.
	 */
	public static final int STATUS_NO_CONNECT_AND_NO_DATA = 0;
	public static final int STATUS_NETWORK_ERROR_AND_NO_DATA = 1;
	public static final int STATUS_EMPTY = 2;
	public static final int STATUS_HAVE_DATA = 3;
	public static final int STATUS_DATA_DELETED = 4;
	public static final int STATUS_NO_PERMISSION = 5;
	
	

	Vector<Listener> mListener = new Vector<Listener>();
	protected DataTransit mTransit;
	Vector<DataOperationListener> mOperationListener = new Vector<DataOperationListener>();

	
	
	/**
	 * This is a single static slot shared by every construction, and each new Data reads whatever
	 * it holds at that moment.
	 */
	static private DataTransit c_transit;

	static void SetDataConstructTransit( DataTransit transit )
	{
		c_transit = transit;
	}

	static DataTransit GetDataConstructTransit()
	{
		return c_transit;
	}

	void DataConstruct()
	{
		// This runs from the constructor, so a subclass's mTransit is built from c_transit before
		// the subclass constructor body runs.
		mTransit = new DataTransit( c_transit );
	}

	/*
	 * default constructor
	 */
	public Data()
	{
		DataConstruct();
	}
	
	public void messageHandler( String nameSpace, int msgType, int what, Object msg )
	{
		
	}


	@Override
	public void recyle()
	{
		// The transit's fields are cleared before the reference is dropped, so a recycled object
		// no longer refers to its account or its temporary data.
		super.recyle();
		m_nListener = 0;
		mListener.removeAllElements();
		if ( mTransit != null )
		{
			mTransit.mAccount = null;
			mTransit.mTemp = null;
			mTransit.m_sArg0 = null;
			mTransit = null;
		}
	}

	public void AddListener( DataListener listener )
	{
		if ( listener != null )
		{
			// Duplicates are not checked, so adding the same listener twice creates two entries.
			// RemoveListener then marks only the first of them.
			Listener lis = new Listener();
			lis.mListener = listener;
			this.mListener.addElement( lis );
		}
	}

	private final static int	LISTENER_MASK_REMOVE	= 0x01;

	public void RemoveListener( DataListener listener )
	{
		if ( listener != null )
		{
			boolean find = false;

			for ( int i = 0; i < mListener.size(); i++ )
			{
				Listener lis = mListener.elementAt( i );

				if ( lis.mListener == listener )
				{
					lis.m_nMask |= LISTENER_MASK_REMOVE;

					find = true;
					break;
				}
			}

			// while callbacks run, removal is deferred until they finish
			if ( find )
			{
				if ( m_bIsCallingBack == false )
				{
					CleanListener();
				}
			}
		}
	}

	public void AddOpeListener( DataOperationListener listener )
	{
		this.mOperationListener.addElement( listener );
	}

	public void RemoveOpeListener( DataOperationListener listener )
	{
		this.mOperationListener.removeElement( listener );
	}
	
	public void InvokeOpeChange( int op, boolean bStart )
	{
		// Iterating over a snapshot lets a listener add or remove operation listeners during
		// OperationChanged without disturbing the loop.
		Vector<DataOperationListener> temp = new Vector<DataOperationListener>();
		temp.addAll( this.mOperationListener );
		
		for ( DataOperationListener lis : temp )
		{
			lis.OperationChanged( this, op, bStart );
		}
	}

	public boolean IsListened( DataListener listener )
	{
		boolean bret = false;

		for ( int i = 0; i < mListener.size(); i++ )
		{
			Listener lis = mListener.elementAt( i );
			// A listener that is marked for removal counts as no longer listened, even before
			// CleanListener deletes it.
			if ( lis.mListener == listener && ( lis.m_nMask & LISTENER_MASK_REMOVE ) == 0 )
			{
				bret = true;
				break;
			}
		}

		return bret;
	}

	public void InvokeCallback( int nError, int nOperation, String sMessage, Object[] args )
	{
		m_bIsCallingBack = true;
		// The size is read on every pass, so a listener added during a callback is also called in
		// the same pass.
		for ( int i = 0; i < mListener.size(); i++ )
		{
			Listener lis = mListener.elementAt( i );
			if ( this instanceof MessageNumber )
				Log.d( "data", "type of MessageNumber" + lis.m_nMask );
			if ( ( lis.m_nMask & LISTENER_MASK_REMOVE ) == 0 )
			{
				lis.mListener.DataEvent( this, nError, nOperation, sMessage, args );
			}
		}
		
		m_bIsCallingBack = false;
		// Removals that were marked during the callbacks are applied here, after the flag is
		// cleared.
		CleanListener();
	}

	private class Listener
	{
		DataListener	mListener;
		int				m_nMask;
	}

	private void CleanListener()
	{
		for ( int i = 0; i < mListener.size(); i++ )
		{
			Listener lis = mListener.elementAt( i );
			if ( ( lis.m_nMask & LISTENER_MASK_REMOVE ) != 0 )
			{
				mListener.removeElementAt( i );
				// This steps back so that the element shifted into slot i is checked too.
				i--;
			}
		}
	}
	
	public DataTransit getTransit()
	{
		// Callers get a new DataTransit built from mTransit, not the field itself.
		return new DataTransit(mTransit);
	}
}
