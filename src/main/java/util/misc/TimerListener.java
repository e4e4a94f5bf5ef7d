package util.misc;

/**
 * Told by Calibrator once per server second.
 */
public interface TimerListener
{
	public void secondPass( long serverMsTime );
}
