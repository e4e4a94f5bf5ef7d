/*
 * Gets the data object and the op id, so one listener can watch several objects.
 */
package me.data;

/**
 * Told when an operation of a data object starts or ends.
 */
public interface DataOperationListener
{
	void OperationChanged( Data data, int op, boolean bStart );
}
