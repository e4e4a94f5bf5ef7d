/*
 * Requests the detail of one thread by GET, using the id given at construction and the current
 * coordinates. The location must be available, because its fields are read directly.
 */
package me.data;

import java.util.Dictionary;

import util.geo.GPSCoordinate;

public class JijiDetailData extends SingleApiList
{
	int mID;
	
	public JijiDetailData(int id)
	{
		mID = id;
	}

	@Override
	protected StringBuffer getAPI( int command_id )
	{
		GPSCoordinate coor = Common.GetSingletonsInstance().mGPSService.getLocation();
		
		return new StringBuffer( "/thread/read.json?" + "&auth_token=" + "&thread_id="+mID
				+ "&lat="+coor.latitude
				+"&lng="+coor.longtitude);
	}

	@Override
	protected boolean usePostRequest()
	{
		return false;
	}

	@Override
	protected void updatePostBody( Dictionary<String, Object> post_body, int command_id )
	{
		
	}

}
