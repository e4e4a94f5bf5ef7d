// Stand-in for the Baidu map SDK (map renderer): a marker at one position; it keeps the position
// it is given and draws nothing.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay
{
	private LocationData mData;

	public MyLocationOverlay(MapView map)
	{
	}

	public void setData(LocationData data)
	{
		mData = data;
	}

	public void setMarker(Drawable marker)
	{
	}
}
