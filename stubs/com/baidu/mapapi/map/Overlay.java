// Stand-in for the Baidu map SDK (map renderer): something a MapView holds in its overlay list.
package com.baidu.mapapi.map;

public abstract class Overlay
{
}
