package util.misc;

/**
 * Reference-counted object. The creator holds the first reference; the release that drops the
 * count to zero calls recyle.
 */
public class ReferenceCountItem
{
	private int mRefCount = 1;

	public synchronized void retain()
	{
		++mRefCount;
	}

	public void release()
	{
		boolean bZero;
		synchronized ( this )
		{
			bZero = --mRefCount == 0;
		}
		if ( bZero )
			recyle();
	}

	/**
	 * Called once the last reference is released. Subclasses free their resources here.
	 */
	public void recyle()
	{
	}
}
