// Stand-in for the Baidu location SDK (device location service): the client's settings, which
// change nothing in the stand-in; fixes are handed on in the device's own coordinates.
package com.baidu.location;

public class LocationClientOption
{
	public enum LocationMode
	{
		Hight_Accuracy
	}

	public void setOpenGps(boolean open)
	{
	}

	public void setLocationMode(LocationMode mode)
	{
	}

	public void setCoorType(String coorType)
	{
	}

	public void setScanSpan(int scanSpan)
	{
	}

	public void setAddrType(String addrType)
	{
	}
}
