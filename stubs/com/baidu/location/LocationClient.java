// Stand-in for the Baidu location SDK (device location service): hands on what Android's
// LocationManager knows (last GPS fix, else last network fix) as a BDLocation of type 61,
// delivered on the main thread, once for each start or request; it does not scan again by itself.
// With no fix it delivers a failure of type 62; once stopped, nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class LocationClient
{
	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BDLocationListener mListener;
	private boolean mStarted;

	private final Runnable mRequest = new Runnable()
	{
		@Override
		public void run()
		{
			deliver();
		}
	};

	public LocationClient(Context context)
	{
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener)
	{
		mListener = listener;
	}

	/**
	 * The option is ignored, so neither its scan span nor its coordinate type takes effect as it
	 * would in the SDK.
	 */
	public void setLocOption(LocationClientOption option)
	{
	}

	public void start()
	{
		if (mStarted)
			return;
		mStarted = true;
		mHandler.post(mRequest);
	}

	public void stop()
	{
		mStarted = false;
		mHandler.removeCallbacks(mRequest);
	}

	public boolean isStarted()
	{
		return mStarted;
	}

	/** Asks for one more fix; a stopped client ignores it. */
	public void requestLocation()
	{
		if (mStarted)
			mHandler.post(mRequest);
	}

	private void deliver()
	{
		if (!mStarted || mListener == null)
			return;
		Location fix = lastFix();
		if (fix != null)
			mListener.onReceiveLocation(new BDLocation(fix, BDLocation.TypeGpsLocation));
		else
		{
			fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.MIN_VALUE);
			fix.setLongitude(Double.MIN_VALUE);
			mListener.onReceiveLocation(new BDLocation(fix, BDLocation.TypeCriteriaException));
		}
	}

	private Location lastFix()
	{
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try
		{
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		catch (SecurityException e)
		{
			return null;
		}
	}
}
