/*
 * Mutable holder for a location fix, its accuracy, direction, status and address.
 */
package util.geo;

public class GPSCoordinate {
	public double latitude;
	public double longtitude;
    public float accuracy;
    public float direction;
    
    public int error_code;
    public String addr;
}
