// Stand-in for the Baidu location SDK (device location service): receives the client's fixes.
package com.baidu.location;

public interface BDLocationListener
{
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
