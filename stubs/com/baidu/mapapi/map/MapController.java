// Stand-in for the Baidu map SDK (map renderer): keeps the centre and zoom its MapView shows.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController
{
	GeoPoint mCenter;
	float mZoom = 12;

	public void setCenter(GeoPoint center)
	{
		mCenter = center;
	}

	public void setZoom(float zoom)
	{
		mZoom = zoom;
	}

	public void setRotateWithTouchEventCenterEnabled(boolean enabled)
	{
	}

	public void setRotationGesturesEnabled(boolean enabled)
	{
	}
}
