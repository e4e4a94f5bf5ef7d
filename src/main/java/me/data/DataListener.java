/*
 * One callback per finished operation; op names the operation and params carry any extra results.
 */
package me.data;

/**
 * Told about the result of an operation on a data object. error 1 is success.
 */
public interface DataListener
{
	void DataEvent( Data data, int error, int op, String str_error, Object[] params );
}
