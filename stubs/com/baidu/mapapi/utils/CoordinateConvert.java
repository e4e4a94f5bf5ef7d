// Stand-in for the Baidu map SDK (map renderer): converts GCJ-02 positions to the map's BD-09
// frame with the usual public formula.
package com.baidu.mapapi.utils;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class CoordinateConvert
{
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static GeoPoint fromGcjToBaidu(GeoPoint p)
	{
		double x = p.getLongitudeE6() * 1e-6;
		double y = p.getLatitudeE6() * 1e-6;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
		double lng = z * Math.cos(theta) + 0.0065;
		double lat = z * Math.sin(theta) + 0.006;
		return new GeoPoint((int) (lat * 1e6), (int) (lng * 1e6));
	}
}
