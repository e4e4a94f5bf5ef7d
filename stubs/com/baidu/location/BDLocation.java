// Stand-in for the Baidu location SDK (device location service): one fix, taken from an Android
// Location as LocationManager reports it.
package com.baidu.location;

import android.location.Location;

public class BDLocation
{
	/** A satellite fix; the only type this stand-in delivers. */
	public static final int TypeGpsLocation = 61;

	private final Location mLocation;

	BDLocation(Location location)
	{
		mLocation = location;
	}

	public double getLatitude()
	{
		return mLocation.getLatitude();
	}

	public double getLongitude()
	{
		return mLocation.getLongitude();
	}

	public float getRadius()
	{
		return mLocation.getAccuracy();
	}

	public float getDerect()
	{
		return mLocation.getBearing();
	}

	public int getLocType()
	{
		return TypeGpsLocation;
	}

	/** No address lookup is made, so there is no address. */
	public String getAddrStr()
	{
		return null;
	}
}
