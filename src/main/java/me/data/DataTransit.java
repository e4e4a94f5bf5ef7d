/*
 * A plain bag of arguments with a copy constructor. DataFactory puts one in Data's construct slot,
 * and the built object keeps its own copy.
 */
package me.data;

/**
 * Arguments handed to a data object when the factory builds it.
 */
public class DataTransit
{
	public String		m_sArg0;
	public int			m_iArg0;
	public UserAccount	mAccount;
	public Object		mTemp;

	public DataTransit()
	{
	}

	/**
	 * Copies src; a null src gives an empty transit.
	 */
	public DataTransit( DataTransit src )
	{
		if ( src != null )
		{
			m_sArg0 = src.m_sArg0;
			m_iArg0 = src.m_iArg0;
			mAccount = src.mAccount;
			mTemp = src.mTemp;
		}
	}
}
