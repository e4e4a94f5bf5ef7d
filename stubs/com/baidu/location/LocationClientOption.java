// Stand-in for the Baidu location SDK (device location service): the client's settings. Only the
// scan span changes what the stand-in does; fixes are handed on in the device's own coordinates.
package com.baidu.location;

public class LocationClientOption
{
	public enum LocationMode
	{
		Hight_Accuracy
	}

	int mScanSpan;

	public void setOpenGps(boolean open)
	{
	}

	public void setLocationMode(LocationMode mode)
	{
	}

	public void setCoorType(String coorType)
	{
	}

	/** Milliseconds between fixes while started; below 1000 a start gives a single fix. */
	public void setScanSpan(int scanSpan)
	{
		mScanSpan = scanSpan;
	}

	public void setAddrType(String addrType)
	{
	}
}
