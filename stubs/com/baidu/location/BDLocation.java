// Stand-in for the Baidu location SDK (device location service): one fix, taken from an Android
// Location as LocationManager reports it.
package com.baidu.location;

import android.location.Location;

public class BDLocation
{
	/** A satellite fix. */
	public static final int TypeGpsLocation = 61;
	/** No position could be worked out; its coordinates then read 4.9E-324, as the SDK's do. */
	public static final int TypeCriteriaException = 62;

	private final Location mLocation;
	private final int mType;

	BDLocation(Location location, int type)
	{
		mLocation = location;
		mType = type;
	}

	/**
	 * In Android's WGS-84 frame; the SDK instead converts to the frame chosen with setCoorType.
	 */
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
		return mType;
	}

	/** No address lookup is made, so there is no address. */
	public String getAddrStr()
	{
		return null;
	}
}
