// Stand-in for the Baidu map SDK (map renderer): the position a MyLocationOverlay marks, in
// degrees.
package com.baidu.mapapi.map;

public class LocationData
{
	public double latitude;
	public double longitude;
	public float direction;
}
