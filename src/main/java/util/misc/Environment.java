package util.misc;

/**
 * Environments are int paths such as {activity, adapter}. Work registered under an environment is
 * dropped when that environment or one of its parents is cancelled.
 */
public class Environment
{
	/**
	 * The environment of work started outside any screen: the empty path.
	 */
	public static int[] getEnvironment()
	{
		return new int[0];
	}

	/**
	 * True when registered lies within cancelling, i.e. cancelling is a non-empty prefix of it.
	 */
	public static boolean CheckEnvironment( int[] registered, int[] cancelling )
	{
		if ( registered == null || cancelling == null || cancelling.length == 0 || cancelling.length > registered.length )
			return false;
		for ( int i = 0; i < cancelling.length; ++i )
		{
			if ( registered[i] != cancelling[i] )
				return false;
		}
		return true;
	}

	/**
	 * Drops the timer listeners registered within env. Null does nothing.
	 */
	public static void Cancel( int[] env )
	{
		if ( env != null )
			Calibrator.Cancel( env );
	}
}
