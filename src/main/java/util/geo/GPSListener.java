package util.geo;

/**
 * Told by GPSService of each new position; error_code 1 marks a usable fix.
 */
public interface GPSListener
{
	public void GPSChanged( GPSCoordinate data );
}
