// Stand-in for the Baidu map SDK (map renderer): keeps the centre its MapView shows.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController
{
	GeoPoint mCenter;

	public void setCenter(GeoPoint center)
	{
		mCenter = center;
	}

	/**
	 * Ignored here; the SDK changes the zoom.
	 */
	public void setZoom(float zoom)
	{
	}

	public void setRotateWithTouchEventCenterEnabled(boolean enabled)
	{
	}

	public void setRotationGesturesEnabled(boolean enabled)
	{
	}
}
