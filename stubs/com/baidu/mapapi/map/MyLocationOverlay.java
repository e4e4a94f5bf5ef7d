// Stand-in for the Baidu map SDK (map renderer): a marker at one position; it draws nothing.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay extends Overlay
{
	public MyLocationOverlay(MapView map)
	{
	}

	/**
	 * The data is dropped here, unlike in the SDK.
	 */
	public void setData(LocationData data)
	{
	}

	public void setMarker(Drawable marker)
	{
	}
}
